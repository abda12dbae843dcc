/*
 * Records today as a taken pill when the Taken action fires. It cancels the reminder, inserts an
 * achieved PillModel dated now, asks NotifyHelper to schedule tomorrow's reminder, and then
 * broadcasts PILLY_NOTIFY_BROADCAST.
 */
package altarix.ladypillreminder.notifications.broadcasts

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.other.getDateTimeInstance
import altarix.ladypillreminder.room.Database
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel

class DoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { ctx ->

            ctx.getSystemService(Context.NOTIFICATION_SERVICE)?.let { it as? NotificationManager }
                ?.cancel(NotifyBroadcast.NOTIFY_ID)

            val db = Database.getDatabase(ctx)
            val now = getDateTimeInstance()
            // The day, month and year stored here are the keys NotifyBroadcast passes to
            // getPillByDateSync, so this row stops any more reminders today.
            val model =
                PillModel(
                    date = DateModel(
                        dateUnix = now.millis,
                        day = now.dayOfMonth,
                        month = now.monthOfYear,
                        year = now.year
                    ),
                    isAchieved = true
                )
            db.pillsDao().insert(model)
            NotifyHelper.setNotificationForTomorrow(ctx)

            // This implicit intent carries no extras and only signals that a new record was
            // written.
            ctx.sendBroadcast(
                Intent("PILLY_NOTIFY_BROADCAST")
            )
        }
    }


}
