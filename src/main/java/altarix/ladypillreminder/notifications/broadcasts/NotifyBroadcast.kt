/*
 * Decides each time it is triggered whether to show the daily pill reminder, and builds that
 * reminder. When no OnDismissWorker-tagged work is enqueued or running, it clears works, enqueues
 * an hourly periodic OnDismissWorker and stops there. Later deliveries go on to the checks. It
 * posts nothing if today already has a pill record, in which case it also clears works, or if
 * today's cycle day is past the active days. Otherwise it posts a notification whose Taken, Missed
 * and Snooze actions go to DoneReceiver, RefuseReceiver and SnoozeReceiver; a tap opens
 * MainActivity and a dismissal goes to DismissedReceiver.
 */
package altarix.ladypillreminder.notifications.broadcasts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo

import java.util.concurrent.TimeUnit

import org.joda.time.DateTime

import altarix.ladypillreminder.MainActivity
import altarix.ladypillreminder.R
import altarix.ladypillreminder.helpers.SharedHelper
import altarix.ladypillreminder.helpers.TimeHelper
import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.notifications.workers.OnDismissWorker
import altarix.ladypillreminder.other.getDateTimeInstance
import altarix.ladypillreminder.other.log
import altarix.ladypillreminder.room.Database

class NotifyBroadcast : BroadcastReceiver() {
    companion object {
        /**
         * The other receivers cancel by this id, and posting again under it replaces the previous
         * reminder.
         */
        const val NOTIFY_ID = 177
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        log(this, "received notification")
        context?.let { ctx ->
            val manager = NotifyHelper.getWorkManager(ctx)


            // future.get() blocks the receiving thread until WorkManager returns the works with
            // this tag.
            val future = manager.getWorkInfosByTag("OnDismissWorker")
            log(this, "checking current works")
            // Only ENQUEUED or RUNNING count as active, so cancelled, finished or failed works
            // leave this condition true and a fresh periodic work is scheduled.
            if (!future.get().any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }) {
                val request = PeriodicWorkRequest.Builder(
                    OnDismissWorker::class.java, 1, TimeUnit.HOURS
                )
                    .addTag("OnDismissWorker")
                    .build()
                // clearWorks runs before enqueue, so the request built above is not among the
                // works it removes.
                NotifyHelper.clearWorks(manager)
                log(this, "scheluding a work")
                manager.enqueue(request)
                return
            }

            // The old reminder is removed before the checks below, so a day that returns early is
            // left with none showing.
            ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                ?.let { it as? NotificationManager }
                ?.cancel(NOTIFY_ID)

            log(this, "showing notification")

            val periodInfo =
                SharedHelper.getPeriodInfo(ctx)
            val today = getDateTimeInstance()
            val startDate =
                DateTime(SharedHelper.getStartDate(ctx))
            // Example: with periodInfo.activeDays 21, a cycleDay of 21 still notifies, while 22
            // hits the early return below.
            val cycleDay =
                TimeHelper.getDayOfPeriod(today, startDate, periodInfo)

            // Any record for today counts, whether taken or missed, because both DoneReceiver and
            // RefuseReceiver insert one; either answer ends reminders for that day.
            if (Database.getDatabase(ctx).pillsDao().getPillByDateSync(
                    day = today.dayOfMonth,
                    month = today.monthOfYear,
                    year = today.year
                ) != null
            ) {
                log(this, "pill already achieved")
                NotifyHelper.let {
                    it.clearWorks(it.getWorkManager(ctx))
                }
                return
            }

            // Unlike the pill-found branch above, this return leaves the scheduled works in place.
            if (cycleDay > periodInfo.activeDays) {
                return
            }



            // The builder below names NotifyHelper.channelID, which must exist as a channel on API
            // 26 and above before posting.
            createChannel(ctx)

            val builder = NotificationCompat.Builder(ctx, NotifyHelper.channelID)
                .apply {
                    setContentText("Did you take your pill today?")

                    // The actions use distinct request codes, 107, 207 and 127.
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for each one.
                    addAction(
                        NotificationCompat.Action.Builder(
                            null, "Taken",
                            PendingIntent.getBroadcast(
                                ctx,
                                NotifyHelper.BC_DONE_CODE,
                                Intent(ctx, DoneReceiver::class.java),
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )

                        ).build()
                    )

                    addAction(
                        NotificationCompat.Action.Builder(
                            null, "Missed",
                            PendingIntent.getBroadcast(
                                ctx,
                                NotifyHelper.BC_MISSED_CODE,
                                Intent(ctx, RefuseReceiver::class.java),
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )

                        ).build()
                    )

                    addAction(
                        NotificationCompat.Action.Builder(
                            null, "Snooze",
                            PendingIntent.getBroadcast(
                                ctx,
                                NotifyHelper.BC_SNOOZE_CODE,
                                Intent(ctx, SnoozeReceiver::class.java),
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )

                        ).build()
                    )

                    setContentIntent(getOnTapIntent(ctx))
                    // Swiping the notification away fires DismissedReceiver through request code
                    // BC_DIS_CODE.
                    setDeleteIntent(getDismissedIntent(ctx))
                    setColor(ResourcesCompat.getColor(
                        ctx.resources, R.color.colorPrimaryLight, ctx.theme
                    ))

                    setColorized(true)
                    // On API 26 and above the channel's settings govern sound, so this only
                    // affects older versions.
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    setSmallIcon(R.drawable.ic_notify)
                }

            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFY_ID, builder.build())
        }
    }

    /**
     * On API 26 and above it registers a high-importance channel with lights and vibration; below
     * that it does nothing, since channels do not exist there.
     */
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                NotifyHelper.channelID,
                "Lady Pill Reminder notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
                .apply {
                    description = "Main notification channel"
                    // Values alternate off and on durations in milliseconds, starting with a 100
                    // ms wait before the first buzz.
                    vibrationPattern =
                        longArrayOf(100, 200, 300, 400, 100, 300, 200, 300)
                    enableLights(true)
                    enableVibration(true)
                }

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(notificationChannel)
        }
    }

    /**
     * FLAG_UPDATE_CURRENT keeps any existing PendingIntent with this code and only refreshes its
     * extras, of which there are none.
     */
    private fun getDismissedIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            NotifyHelper.BC_DIS_CODE,
            Intent(context, DismissedReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * FLAG_CANCEL_CURRENT invalidates any earlier activity PendingIntent with this code before
     * creating a new one.
     */
    private fun getOnTapIntent(context: Context): PendingIntent {
        return PendingIntent.getActivity(
            context,
            NotifyHelper.PENDING_OPEN_ACTIVITY,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT
        )
    }
}
