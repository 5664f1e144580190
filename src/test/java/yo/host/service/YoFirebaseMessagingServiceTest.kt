/*
 * Builds the messaging service under Robolectric, calls its onMessageReceived directly with
 * hand-built RemoteMessage objects, and reads the outcome from the shadow NotificationManager.
 * setUp must run before each test: it wires a main-looper thread controller to the test thread and
 * initializes SystemContext with the application, so the service's code has both in place. After
 * each message the main looper is idled, so any work the service posted has run before the
 * notification is checked.
 */
package yo.host.service

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.system.SystemContext
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

/**
 * A push message with a notification part becomes the app's single push notification (id 20) whose
 * tap opens the main screen with the message's data; a data-only message shows nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YoFirebaseMessagingServiceTest {
    @Before
    fun setUp() {
        // The controller's Handler sits on the main looper, so work it runs only happens when the
        // test idles that looper.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        // Registered for the current thread and also as the main-thread controller, because under
        // Robolectric the test thread is the main looper's thread.
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        // Initialized with the application before the service is built, since each test builds its
        // service after this runs.
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
    }

    @Test
    fun aNotificationMessageIsPostedWithItsTextAndData() {
        // create() runs the service's onCreate before the test uses it.
        val service = Robolectric.buildService(YoFirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        service.onMessageReceived(RemoteMessage(mapOf("campaign" to "spring"), null))
        // Idling first means the null check below is not passed just because posted work had not
        // run yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.getNotification(20))

        service.onMessageReceived(RemoteMessage(mapOf("campaign" to "spring"),
            RemoteMessage.Notification("Spring sale", "40% off the full version", null)))
        shadowOf(Looper.getMainLooper()).idle()
        val note = manager.getNotification(20)
        assertEquals("Spring sale", note.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("40% off the full version", note.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals("firebase", note.channelId)
        // savedIntent is the Intent wrapped by the notification's PendingIntent, so its component
        // and extras show where a tap leads and that the message's "campaign" entry became an
        // extra.
        val tap = shadowOf(note.contentIntent).savedIntent
        assertEquals("yo.activity.MainActivity", tap.component!!.className)
        assertEquals("spring", tap.getStringExtra("campaign"))
    }
}
