/*
 * Forwards the boot-completed broadcast to the ongoing notification controller when one exists.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.host.Host
import app.analytics.Logger

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.info("BootReceiver.onReceive()")
        // A broadcast without an action is ignored after logging.
        val action = intent.action ?: return
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            Host.ongoingNotificationController?.onBootCompleted2()
        }
    }
}
