/*
 * Posts the rain notification and a second one under id 33, then calls the cancel receiver
 * directly. Robolectric's notification shadow then shows that only the rain id was removed.
 */
package yo.notification.rain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The end-of-day broadcast that the rain controller schedules takes down its notification and no other. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CancelNotificationReceiverTest {
    @Test
    fun theCancelBroadcastRemovesTheRainNotificationOnly() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("rain", "rain", NotificationManager.IMPORTANCE_DEFAULT))
        // The small icon is set because Android refuses to post a notification that has none.
        val note = NotificationCompat.Builder(context, "rain").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        manager.notify(RainNotificationController.NOTIFICATION_ID, note)
        // Both ids carry the same notification, so only the id tells them apart: the receiver must
        // cancel by id, not clear every notification.
        manager.notify(33, note)

        // The receiver is called directly with an explicit intent, the way the scheduled broadcast
        // would reach it, so no alarm has to fire.
        CancelNotificationReceiver().onReceive(context, Intent(context, CancelNotificationReceiver::class.java))

        // The shadow returns null for an id that is no longer active.
        assertNull(shadowOf(manager).getNotification(RainNotificationController.NOTIFICATION_ID))
        assertNotNull(shadowOf(manager).getNotification(33))
    }
}
