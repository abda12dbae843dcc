/*
 * Hands every broadcast it receives, whatever its action, to BootService.startWork along with the
 * context, which may be null.
 */
package altarix.ladypillreminder.notifications.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import altarix.ladypillreminder.notifications.BootService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        BootService.startWork(context)
    }
}
