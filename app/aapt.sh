#!/usr/bin/env bash
# Links the app's res/ and manifest with each library's res/ (unpacked by android-libs) through
# Debian's aapt: writes R.java for the app and every library package into
# target/generated-sources/r, and target/res.ap_, which Robolectric loads (test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/app/target
res=()
packages=()
for dir in "$root"/android-libs/target/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/res.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
echo "android_resource_apk=$out/res.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
