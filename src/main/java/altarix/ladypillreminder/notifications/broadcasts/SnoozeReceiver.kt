/*
 * Postpones the reminder by one hour. It cancels the posted notification and sets an exact wakeup
 * alarm that broadcasts to NotifyBroadcast, which reruns all its checks before posting again.
 */
package altarix.ladypillreminder.notifications.broadcasts

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.AlarmManagerCompat

import java.util.Calendar

import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.other.log

class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { ctx ->
            ctx.getSystemService(Context.NOTIFICATION_SERVICE)?.let { it as? NotificationManager }
                ?.cancel(NotifyBroadcast.NOTIFY_ID)

            val calendar = Calendar.getInstance()
            // add rolls the date forward as needed, so a snooze at 23:30 fires at 00:30 on the
            // next day.
            calendar.add(Calendar.HOUR_OF_DAY, 1)
            log(this@SnoozeReceiver, "Snooze will fire in: ${calendar[Calendar.HOUR_OF_DAY]}:${calendar[Calendar.MINUTE]}")

            // Any PendingIntent built elsewhere with request code BC_MAIN_CODE for NotifyBroadcast
            // matches this one, so the cancel below also drops such an earlier alarm.
            val pendingIntent = PendingIntent.getBroadcast(ctx, NotifyHelper.BC_MAIN_CODE,
                Intent(ctx.applicationContext, NotifyBroadcast::class.java), PendingIntent.FLAG_UPDATE_CURRENT)



            val alarmManager = (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

            alarmManager.cancel(pendingIntent)

            log(this@SnoozeReceiver, "setting notifications")

            // AlarmManagerCompat uses setExactAndAllowWhileIdle on API 23 and above and falls back
            // to older exact or inexact calls below that.
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        }
    }

}
