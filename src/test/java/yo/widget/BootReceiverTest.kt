package yo.widget

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService

/**
 * After the device boots, the ongoing notification (on by default) comes back: its foreground
 * service is started when the app may use the location in the background.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class BootReceiverTest {
    @Test
    fun bootStartsTheOngoingNotificationService() {
        AppStart.makeProviders()
        val app = RuntimeEnvironment.getApplication()
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        shadowApp.clearStartedServices()

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        AppStart.runMainLooper(20000) { shadowApp.peekNextStartedService() != null }
        assertEquals(OngoingNotificationService::class.java.name, shadowApp.nextStartedService.component!!.className)
    }
}
