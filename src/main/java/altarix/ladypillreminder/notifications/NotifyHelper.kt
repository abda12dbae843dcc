/*
 * Schedules the daily reminder alarm. It reads the saved hour and minute, picks the next time they
 * occur, and sets an exact wake-up alarm whose broadcast goes to NotifyBroadcast. init must run
 * before setNotificationForTomorrow, setInitialNotifications or checkNotificationAndSet, because
 * they use the context it stores; init also creates the notification channel. Each alarm is set
 * with the same broadcast PendingIntent under BC_MAIN_CODE, so cancelling or setting one replaces
 * the earlier alarm. checkNotificationAndSet reschedules only when no OnDismissWorker work is
 * enqueued or running and no such PendingIntent exists yet.
 */
package altarix.ladypillreminder.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Calendar
import org.joda.time.DateTime
import altarix.ladypillreminder.helpers.SharedHelper
import altarix.ladypillreminder.notifications.broadcasts.NotifyBroadcast
import altarix.ladypillreminder.other.getDateTimeInstance
import altarix.ladypillreminder.other.log

object NotifyHelper {

    /**
     * Set only by init; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    val channelID = "notify_channel"

    /**
     * Request code used both by getNotifyPendingIntent and by the existence check in
     * checkNotificationAndSet; the two must match for the check to find the alarm.
     */
    const val BC_MAIN_CODE = 777

    const val BC_DONE_CODE = 107

    const val BC_MISSED_CODE = 207

    const val BC_DIS_CODE = 701

    const val BC_SNOOZE_CODE = 127

    const val PENDING_OPEN_ACTIVITY = 710

    fun init(context: Context) {
        this.context = context
        this.createChannel()
    }

    fun setNotification(day: Int, month: Int, year: Int, hour: Int, minutes: Int) {
        log(this, "day: $day, month: $month, hour: $hour, minutes: $minutes")
    }

    fun setNotificationToday() {
        log(this, getDateTimeInstance().hourOfDay.toString())
    }

    /**
     * Keeps the current date plus one day and replaces only the hour and minute, so the seconds
     * and milliseconds of now carry over. For example, 22:10:37 on the 5th with 08:00 saved gives
     * the 6th at 08:00:37.
     */
    fun setNotificationForTomorrow(newActivityContext: Context? = null) {
        val contextToUse = newActivityContext ?: context
        log(this, "setting notification for tomorrow")
        val (savedHour, savedMinutes) = SharedHelper.getNotifyTime(contextToUse)
        val now = getDateTimeInstance()
        val tomorrow = now.plusDays(1)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = tomorrow.millis
        calendar[Calendar.HOUR_OF_DAY] = savedHour
        calendar[Calendar.MINUTE] = savedMinutes
        val pendingIntent = getNotifyPendingIntent()
        val alarmManager = contextToUse.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Removes any alarm already set for this PendingIntent before the new time is registered.
        alarmManager.cancel(pendingIntent)
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }

    /**
     * Uses today if the saved time is still ahead, otherwise tomorrow. Before setting the new
     * alarm it cancels the current alarm and all OnDismissWorker work.
     */
    fun setInitialNotifications(newActivityContext: Context? = null) {
        val contextToUse = newActivityContext ?: context
        val (savedHour, savedMinutes) = SharedHelper.getNotifyTime(contextToUse)
        // -1 for both means no notification time has been set
        if (savedHour == -1 && savedMinutes == -1) {
            return
        }
        var notifyTime = DateTime().withHourOfDay(savedHour).withMinuteOfHour(savedMinutes)
        // A saved time not later today moves to tomorrow: at 14:45 with 14:30 saved, tomorrow at 14:30.
        if (!checkIsTodayNotifyNeeded(savedHour, savedMinutes)) {
            notifyTime = notifyTime.plusDays(1)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = getNotifyPendingIntent()
        alarmManager.cancel(pendingIntent)

        // OnDismissWorker work is what makes checkNotificationAndSet skip rescheduling, so it is
        // cleared here along with the old alarm.
        clearWorks(getWorkManager(context))

        log(this, "setting notifications")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = notifyTime.millis
        // The seconds and milliseconds come from DateTime(). For example, at 09:15:42 with 21:00
        // saved, the alarm is set for today at 21:00:42.
        calendar[Calendar.HOUR_OF_DAY] = savedHour
        calendar[Calendar.MINUTE] = savedMinutes
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }

    fun checkNotificationAndSet() {
        log(this, "Checking is notification need to be re set")
        val alarmIntent = Intent(context.applicationContext, NotifyBroadcast::class.java)
        // get() blocks the calling thread until WorkManager returns the list.
        val workInfoList = getWorkManager(context).getWorkInfosByTag("OnDismissWorker").get()
        if (workInfoList.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }) {
            workInfoList.forEach { log(this, it.toString()) }
            log(this, "nope, no need to workManager notifications")
            return
        }
        // FLAG_NO_CREATE returns null instead of creating an intent, so null means no broadcast
        // PendingIntent with this request code and target exists.
        val pendingIntent = PendingIntent.getBroadcast(context, BC_MAIN_CODE, alarmIntent, PendingIntent.FLAG_NO_CREATE)
        if (pendingIntent == null) {
            // No context is passed, so the context stored by init is used.
            NotifyHelper.setInitialNotifications()
        } else {
            log(this, "nope, no need to reset notifications")
        }
    }

    private fun getNotifyPendingIntent(): PendingIntent {
        val intent = Intent(context.applicationContext, NotifyBroadcast::class.java)
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so each call returns the same one
        // and AlarmManager.cancel on it removes the earlier alarm.
        return PendingIntent.getBroadcast(context, BC_MAIN_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun checkIsTodayNotifyNeeded(savedHour: Int, savedMinutes: Int): Boolean {
        val now = Calendar.getInstance()
        log(this, "savedHour: $savedHour, savedMinutes: $savedMinutes, nowHour: ${now[Calendar.HOUR_OF_DAY]}, nowMinutes: ${now[Calendar.MINUTE]}")
        // True only when the saved time is strictly later than now, compared to the minute. With
        // 14:30 saved, 14:29 gives true and 14:30 gives false.
        return savedHour > now[Calendar.HOUR_OF_DAY] || (savedHour == now[Calendar.HOUR_OF_DAY] && savedMinutes > now[Calendar.MINUTE])
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelID,
                "Lady Pill Reminder notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "Main notification channel"
            // The array alternates wait and vibrate durations in milliseconds, starting with a
            // wait.
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 100, 300, 200, 300)
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * getInstance throws IllegalStateException if WorkManager is not initialized. In that case it
     * is initialized with a default configuration on the application context and fetched again.
     */
    fun getWorkManager(context: Context): WorkManager {
        return try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
            WorkManager.getInstance(context)
        }
    }

    fun clearWorks(workManager: WorkManager) {
        // This tag must match the one queried in checkNotificationAndSet.
        workManager.cancelAllWorkByTag("OnDismissWorker")
    }
}
