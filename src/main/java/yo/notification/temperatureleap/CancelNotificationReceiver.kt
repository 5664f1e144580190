/*
 * Handles a broadcast by cancelling one posted notification through the system notification
 * manager; nothing is read from the intent.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.analytics.Logger

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.info("CancelTemperatureLeapNotificationReceiver", "onReceive")
        // A null context gives no way to reach the notification manager, so the broadcast is only
        // logged.
        if (context == null) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id of the temperature leap notification
        notificationManager.cancel(33)
    }
}
