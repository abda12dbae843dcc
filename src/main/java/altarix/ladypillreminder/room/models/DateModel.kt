/*
 * Calendar date stored inline in a pill row.
 */
package altarix.ladypillreminder.room.models

data class DateModel(
    var dateUnix: Long,
    var day: Int,
    var month: Int,
    var year: Int
)
