/*
 * Broadcast handler that removes the notification with id 32 from the notification manager
 * whenever it receives an intent.
 */
package yo.notification.rain

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.core.d

class CancelNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        d("CancelNotificationReceiver", "onReceive")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(32)
    }

}
