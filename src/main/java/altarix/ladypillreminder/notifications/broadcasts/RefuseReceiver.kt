/*
 * Records today as a missed pill when the Missed action fires. It cancels the reminder, inserts a
 * PillModel with isAchieved false dated from Calendar, asks NotifyHelper to schedule tomorrow's
 * reminder, and broadcasts PILLY_NOTIFY_BROADCAST.
 */
package altarix.ladypillreminder.notifications.broadcasts

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.Calendar

import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.room.Database
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel

class RefuseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { ctx ->
            ctx.getSystemService(Context.NOTIFICATION_SERVICE)?.let { it as? NotificationManager }
                ?.cancel(NotifyBroadcast.NOTIFY_ID)

            val db = Database.getDatabase(ctx)
            val cal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so 1 is added: a date in March gives 2 + 1 = 3.
            val date = DateModel(
                    dateUnix = cal.timeInMillis,
                    day = cal.get(Calendar.DAY_OF_MONTH),
                    month = cal.get(Calendar.MONTH) + 1,
                    year = cal.get(Calendar.YEAR)
                )
            val model =
                PillModel(
                    date = date,
                    isAchieved = false
                )
            // Once this row exists, NotifyBroadcast's lookup for today finds it and posts no
            // further reminders that day.
            db.pillsDao().insert(model)
            NotifyHelper.setNotificationForTomorrow(ctx)

            ctx.sendBroadcast(
                Intent("PILLY_NOTIFY_BROADCAST")
            )
        }
    }

}
