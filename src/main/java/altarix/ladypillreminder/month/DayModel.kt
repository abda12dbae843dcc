/*
 * Holds one day's mutable data: its number and name, status flags, and an optional PillModel
 * record.
 */
package altarix.ladypillreminder.month

import altarix.ladypillreminder.room.models.PillModel

/**
 * As a data class, equals, hashCode and copy cover all seven properties, including the nullable
 * pillInDb.
 */
data class DayModel(
    var day: Int,
    var dayName: String,
    var isOutOfTakes: Boolean = false,
    var isRest: Boolean = false,
    var pillInDb: PillModel? = null,
    var isToday: Boolean = false,
    var isClickable: Boolean = true
)
