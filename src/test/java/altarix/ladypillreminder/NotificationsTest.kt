/*
 * Checks the daily reminder chain without a real alarm firing. Tests call NotifyBroadcast and the
 * action receivers directly, then read the shadow NotificationManager, AlarmManager and
 * WorkManager. The first broadcast only enqueues the hourly OnDismissWorker work and the second
 * posts the notification, which is why showReminder sends two. The actions write today's row to
 * the pills table, clear the notification and set tomorrow's alarm. Each test saves its cycle with
 * setCycle first, because the receivers read it from SharedHelper.
 */
package altarix.ladypillreminder

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import altarix.ladypillreminder.month.MonthAdapter.ViewTypes
import altarix.ladypillreminder.month.MonthFragment
import altarix.ladypillreminder.notifications.BootService
import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.notifications.broadcasts.BootReceiver
import altarix.ladypillreminder.notifications.broadcasts.DismissedReceiver
import altarix.ladypillreminder.notifications.broadcasts.DoneReceiver
import altarix.ladypillreminder.notifications.broadcasts.NotifyBroadcast
import altarix.ladypillreminder.notifications.broadcasts.RefuseReceiver
import altarix.ladypillreminder.notifications.broadcasts.SnoozeReceiver
import altarix.ladypillreminder.notifications.workers.OnDismissWorker
import altarix.ladypillreminder.room.Database
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTestBase() {
    /**
     * Taken once, so every date in a test comes from the same instant.
     */
    private val now = DateTime.now()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private fun reminder() = shadowOf(notifications).getNotification(NotifyBroadcast.NOTIFY_ID)

    /**
     * True while any hourly work is waiting or running; cancelled or finished work does not count.
     */
    private fun hourlyWorkRuns() = WorkManager.getInstance(app).getWorkInfosByTag(OnDismissWorker.TAG).get()
        .any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }

    /** The daily alarm's broadcast, as the system delivers it. */
    private fun sendReminder() = NotifyBroadcast().onReceive(app, Intent(app, NotifyBroadcast::class.java))

    /** The first broadcast only starts the hourly work; the next one shows the reminder. */
    private fun showReminder() {
        sendReminder()
        sendReminder()
        assertNotNull(reminder())
    }

    /** Delivers one of the reminder's intents to [receiver], which it must name, as the system does. */
    private fun deliver(pending: PendingIntent, receiver: BroadcastReceiver) {
        // The pending intent must name this receiver's class, so a wrong target fails here instead
        // of running other code.
        val intent = shadowOf(pending).savedIntent
        assertEquals(receiver::class.java.name, intent.component?.className)
        receiver.onReceive(app, intent)
    }

    private fun storeToday(taken: Boolean) =
        Database.pillsDao.insert(PillModel(date = DateModel(0, now.dayOfMonth, now.monthOfYear, now.year), isAchieved = taken))

    /**
     * Milliseconds from now until the reminder alarm fires; this throws if no alarm is set.
     */
    private fun alarmWait() = reminderAlarm()!!.triggerAtTime - System.currentTimeMillis()

    @Test
    fun reminderFirstStartsHourlyWorkThenShowsTakenMissedAndSnooze() {
        setCycle(now.minusDays(2))
        sendReminder()
        assertTrue(hourlyWorkRuns())
        assertNull(reminder())
        sendReminder()
        assertEquals(listOf("Taken", "Missed", "Snooze"), reminder()!!.actions.map { it.title.toString() })
    }

    @Test
    fun reminderComesOnTheLastActiveDayAndIsSkippedAfterItAndOnceTodayIsRecorded() {
        // Started at midnight, so the reminder comes later in the day than the start.
        setCycle(now.withTimeAtStartOfDay().minusDays(23), active = 24, rest = 4)
        showReminder()
        // Started 24 days ago, today is index 24, the first of the 4 rest days. No notification is
        // shown, yet the hourly work has started. The cycle just above, started 23 days ago, made
        // today the 24th and last active day.
        setCycle(now.withTimeAtStartOfDay().minusDays(24), active = 24, rest = 4)
        sendReminder()
        assertNull(reminder())
        assertTrue(hourlyWorkRuns())

        setCycle(now.minusDays(2))
        // A stored row for today, even a missed one, stops both the notification and the hourly
        // work.
        storeToday(taken = false)
        sendReminder()
        assertNull(reminder())
        assertFalse(hourlyWorkRuns())
    }

    private fun actionStoresTodayAndReloadsTheMonth(action: BroadcastReceiver, taken: ViewTypes) {
        setCycle(now.minusDays(2), hour = 9, minute = 0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val month = main.get().supportFragmentManager.findFragmentById(R.id.hostFragment) as MonthFragment
        waitFor { month.monthAdapter.itemCount > 0 }
        // Today starts as NOT_TAKEN in the open month, so the later change proves that the
        // receiver made the month reload.
        assertEquals(ViewTypes.NOT_TAKEN.ordinal, month.monthAdapter.getItemViewType(now.dayOfMonth - 1))
        showReminder()

        // The receiver is called with an empty intent, unlike deliver, so only its effect is
        // checked and not which intent the notification carries.
        action.onReceive(app, Intent())
        assertNull(reminder())
        assertEquals(taken == ViewTypes.TAKEN, Database.pillsDao.getPillByDateSync(now.dayOfMonth, now.monthOfYear, now.year)!!.isAchieved)
        val alarm = DateTime(reminderAlarm()!!.triggerAtTime)
        // After an action the alarm moves to tomorrow at the saved 9:00.
        assertEquals(now.plusDays(1).toLocalDate() to 9, alarm.toLocalDate() to alarm.hourOfDay)
        waitFor { month.monthAdapter.getItemViewType(now.dayOfMonth - 1) == taken.ordinal }
    }

    @Test
    fun takenActionStoresTodayAsTaken() = actionStoresTodayAndReloadsTheMonth(DoneReceiver(), ViewTypes.TAKEN)

    @Test
    fun missedActionStoresTodayAsMissed() = actionStoresTodayAndReloadsTheMonth(RefuseReceiver(), ViewTypes.REFUSE_TAKE)

    @Test
    fun snoozeRemindsAgainInAnHour() {
        setCycle(now.minusDays(2))
        showReminder()
        deliver(reminder()!!.actions.single { it.title == "Snooze" }.actionIntent, SnoozeReceiver())
        assertNull(reminder())
        // Snooze replaces the alarm with one about an hour ahead, and the range allows for the
        // time passed since it was set.
        assertTrue(alarmWait() in 59 * 60_000L..60 * 60_000L)
    }

    @Test
    fun dismissCancelsTheReminder() {
        setCycle(now.minusDays(2))
        showReminder()
        deliver(reminder()!!.deleteIntent, DismissedReceiver())
        assertNull(reminder())
    }

    /** The worker's broadcasts to NotifyBroadcast (Robolectric delivers none to manifest receivers). */
    private fun remindersSent() =
        shadowOf(app).broadcastIntents.count { it.component?.className == NotifyBroadcast::class.java.name }

    @Test
    fun hourlyWorkRemindsAgainUntilTodayIsRecorded() {
        setCycle(now.minusDays(2))
        sendReminder()
        // The first reminder enqueues the work, which sends one broadcast to NotifyBroadcast.
        waitFor { remindersSent() == 1 }

        // With the work cleared and today stored, the next reminder cancels the new work before it
        // sends another broadcast.
        NotifyHelper.clearWorks(WorkManager.getInstance(app))
        storeToday(taken = true)
        sendReminder()
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag(OnDismissWorker.TAG).get().all { it.state == WorkInfo.State.CANCELLED } }
        assertEquals(1, remindersSent())
    }

    @Test
    fun bootSetsTheDailyAlarmAgain() {
        setCycle(now.minusDays(2), hour = 8, minute = 15)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertTrue(jobs.any { it.service.className == BootService::class.java.name })
        // The boot receiver only schedules BootService as a job, and the alarm is set once that
        // job's work runs.
        assertNull(reminderAlarm())

        // What the system's job runs once it starts the service.
        val service = Robolectric.buildService(BootService::class.java).create().get()
        // Called through reflection with access forced, as the job would run it.
        BootService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())
        assertEquals(8 to 15, DateTime(reminderAlarm()!!.triggerAtTime).let { it.hourOfDay to it.minuteOfHour })
    }

    @Test
    fun appStartSetsTheAlarmUnlessHourlyWorkRuns() {
        setCycle(now.minusDays(2))
        sendReminder()
        (app as App).onCreate()
        // While hourly work is enqueued, onCreate sets no alarm. After the work is cleared, it
        // sets the alarm and creates the notification channel.
        assertNull(reminderAlarm())

        NotifyHelper.clearWorks(WorkManager.getInstance(app))
        (app as App).onCreate()
        assertNotNull(reminderAlarm())
        assertNotNull(notifications.getNotificationChannel(NotifyHelper.channelID))
    }

    @Test
    fun reminderTimeIsTodayWhileAheadElseTomorrow() {
        val soon = now.plusMinutes(2)
        setCycle(now.minusDays(2), hour = soon.hourOfDay, minute = soon.minuteOfHour)
        // An alarm set two minutes ahead fires today within three minutes. One set a minute in the
        // past fires tomorrow, between 23h58m and 24h away.
        NotifyHelper.setInitialNotifications()
        assertTrue(alarmWait() in 1..3 * 60_000L)

        val passed = now.minusMinutes(1)
        setCycle(now.minusDays(2), hour = passed.hourOfDay, minute = passed.minuteOfHour)
        NotifyHelper.setInitialNotifications()
        assertTrue(alarmWait() in 23 * 3_600_000L + 58 * 60_000L..24 * 3_600_000L)
    }
}
