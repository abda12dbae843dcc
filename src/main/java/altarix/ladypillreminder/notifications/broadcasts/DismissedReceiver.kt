/*
 * Removes the notification posted under NotifyBroadcast.NOTIFY_ID, which is how NotifyBroadcast's
 * delete intent clears the reminder; a null context or a non-NotificationManager service makes it
 * a no-op.
 */
package altarix.ladypillreminder.notifications.broadcasts

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DismissedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.getSystemService(Context.NOTIFICATION_SERVICE)
            ?.let { it as? NotificationManager }
            ?.cancel(NotifyBroadcast.NOTIFY_ID)
    }
}
