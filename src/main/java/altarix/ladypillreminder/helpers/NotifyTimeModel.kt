/*
 * Holds a notification time of day as separate hour and minute values.
 */
package altarix.ladypillreminder.helpers

data class NotifyTimeModel(var hours: Int, var minutes: Int)
