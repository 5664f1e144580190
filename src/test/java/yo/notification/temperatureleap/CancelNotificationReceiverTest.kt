/*
 * Calls the leap notification's cancel receiver directly, twice. With a null context and intent,
 * notification 33 must stay posted. With a real broadcast, 33 is removed while 32 stays.
 * Robolectric's notification shadow reports which ids are still active.
 */
package yo.notification.temperatureleap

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

/**
 * The next-night broadcast that TemperatureLeapNotificationController schedules takes down the leap
 * notification (its id 33) and leaves the rain notification (32) alone; a null context is ignored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CancelNotificationReceiverTest {
    @Test
    fun theCancelBroadcastRemovesTheLeapNotificationOnly() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("leap", "leap", NotificationManager.IMPORTANCE_HIGH))
        val note = NotificationCompat.Builder(context, "leap").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        manager.notify(33, note)
        // Both ids share one notification, so the receiver has to pick its own by id alone.
        manager.notify(32, note)

        // Null arguments must be tolerated without an exception, and nothing is cancelled because
        // no notification manager can be reached.
        CancelNotificationReceiver().onReceive(null, null)
        assertNotNull(shadowOf(manager).getNotification(33))

        // The explicit intent stands for the scheduled broadcast, so no alarm needs to fire.
        CancelNotificationReceiver().onReceive(context, Intent(context, CancelNotificationReceiver::class.java))
        assertNull(shadowOf(manager).getNotification(33))
        assertNotNull(shadowOf(manager).getNotification(32))
    }
}
