/*
 * Looks up today's pill in the Room database by day, one-based month and year. If no pill is
 * recorded, it sends an explicit broadcast to NotifyBroadcast. Otherwise it cancels every work
 * request tagged with TAG. Either way it reports success.
 */
package altarix.ladypillreminder.notifications.workers

import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import altarix.ladypillreminder.notifications.broadcasts.NotifyBroadcast
import altarix.ladypillreminder.room.Database

class OnDismissWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        const val TAG = "OnDismissWorker"
    }

    override fun doWork(): Result {
        val db = Database.getDatabase(applicationContext)
        val todayCalendar = Calendar.getInstance()
        // Calendar.MONTH counts from zero, so one is added. For example, March reads 2 and is
        // queried as 3.
        val todayPill = db.pillsDao().getPillByDateSync(todayCalendar.get(Calendar.DAY_OF_MONTH),
                todayCalendar.get(Calendar.MONTH) + 1,
                todayCalendar.get(Calendar.YEAR))

        if (todayPill == null) {
            applicationContext.sendBroadcast(Intent(applicationContext, NotifyBroadcast::class.java))
        } else {
            // Once today's pill exists, no further work under this tag stays queued.
            WorkManager.getInstance(applicationContext)
                    .cancelAllWorkByTag(TAG)
        }

        return Result.success()
    }
}
