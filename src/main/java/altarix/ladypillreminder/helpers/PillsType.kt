/*
 * Pill cycle lengths; period defaults to active plus rest days, e.g. 21 + 7 = 28.
 */
package altarix.ladypillreminder.helpers

data class PillsType(var activeDays: Int, var restDays: Int, var period: Int = activeDays + restDays)
