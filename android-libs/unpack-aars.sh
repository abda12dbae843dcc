#!/usr/bin/env bash
# Unzips each AAR in target/aars: its classes (classes.jar, libs/*.jar) into target/classes, and
# the whole AAR into target/aar/NAME, whose res/ and AndroidManifest.xml app/aapt.sh reads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar
mkdir -p aar classes
for f in aars/*.aar; do
    dir=aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d classes
    done
    # Debian's aapt rejects <id name="x"/> in values; the <item type="id"> form means the same.
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
done
