/*
 * Runs NotifyHelper.setInitialNotifications as a background job. startWork queues it under a fixed
 * job ID and queues nothing when the context is null.
 */
package altarix.ladypillreminder.notifications

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService

class BootService : JobIntentService() {

    companion object {
        private const val JOB_ID = 1

        fun startWork(context: Context?) {
            if (context != null)
            enqueueWork(context, BootService::class.java, JOB_ID, Intent())
        }
    }

    override fun onHandleWork(intent: Intent) {
        NotifyHelper.setInitialNotifications(applicationContext)
    }
}
