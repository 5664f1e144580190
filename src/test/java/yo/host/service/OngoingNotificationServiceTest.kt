package yo.host.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
import app.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import server.ServerConfig
import weather.notification.NotificationController
import yo.activity.AppStart
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import java.io.File
import java.time.Instant

/**
 * The ongoing notification as the app starts its service: first a stand-in notification in the
 * foreground, then, once Host has loaded, the home place's current temperature from the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class OngoingNotificationServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Applies the notification's RemoteViews into a FrameLayout and reads the temperature
     * TextView. This gives null when there is no notification, no content view or no such view.
     */
    private fun temperatureOf(notification: Notification?): String? {
        val app = RuntimeEnvironment.getApplication()
        val view = notification?.contentView?.apply(app, FrameLayout(app)) ?: return null
        return view.findViewById<TextView>(R.id.temperature)?.text?.toString()
    }

    @Test
    fun theNotificationShowsTheHomeTemperatureOnceHostHasLoaded() {
        val app = RuntimeEnvironment.getApplication()
        // The place's id matches the id that resolveId("#home") gives by default in
        // LocationManagerRecentsTest.
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "2635167/6269131/2640729",
               "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        // The update time is now and maxAge is 3600 s, so the weather counts as fresh.
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"},
               "weather": {"updateTime": {"value": "${Instant.now()}"}, "provider": {"id": "metno"},
                           "temperature": {"value": "7"},
                           "sky": {"description": {"value": "Overcast"}, "clouds": {"value": "overcast"}}}}"""
        )
        server = LocalServer(folder.root).start()
        // Requests go through the local server as a proxy, and plain HTTP is allowed.
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        // the options load replaces the option values; the stand-in is named again before any download
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        AppStart.makeProviders()
        // Background and coarse location are granted, so the service can get the home location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // create() then startCommand() runs the service's start path, which puts it in the
        // foreground.
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1).get()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(NotificationController.notificationId, shadowOf(service).lastForegroundNotificationId)

        AppStart.runMainLooper(20000) {
            temperatureOf(manager.getNotification(NotificationController.notificationId))?.any { it.isDigit() } == true
        }
        // 7 °C is 7 × 9/5 + 32 = 44.6 °F, which rounds to 45.
        val notification = manager.getNotification(NotificationController.notificationId)
        // 7 °C from the server, shown in the units of the test's locale (en-US: °F)
        assertEquals("45°", temperatureOf(notification))
        assertEquals(1, manager.allNotifications.size)
    }
}
