/*
 * Three Robolectric tests each start a LocalServer on a data directory before the test runs and
 * close it afterwards. Each one routes the app's HTTP through that server and gives the model its
 * domain before any activity starts. StartTest runs the app until the landscape has drawn and has
 * weather, then checks the place, temperature and activity; system properties choose its data, its
 * time limit and its printout. StartLeftTest destroys MainActivity twice at two points of its
 * start, then checks that a third start completes. StartFromAlertTest starts MainActivity from an
 * alert intent and waits for the alert list activity to be launched.
 */
package yo.activity

import android.content.Intent
import app.debug.MainFragment
import app.debug.RainIntentFactory
import app.host.Host
import app.weather2.WeatherFormatter
import landscape2.Landscape
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.LocalServer
import server.ServerConfig
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.weather.ui.mp.WeatherAlertListActivity
import java.io.File

/**
 * The start (README, Starting the app): the server stand-in on the sample data of stubs/server/sample
 * (-Dstart.data=<dir> names another), the GL ES stand-in, then the Application and MainActivity until
 * the main screen's landscape has drawn frames with its location's weather. Run with -Dstart.show=true
 * to print what it shows and save target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * The field initializer starts the server when the test instance is built. Its directory comes
     * from the start.data property, or else a path relative to the working directory.
     */
    private val server = LocalServer(File(System.getProperty("start.data", "stubs/server/sample"))).start()

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theAppStartsOnItsServerAndDrawsTheLocationsLandscape() {
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        var activity: MainActivity? = null
        // Long.getLong reads start.runMs as a long and falls back to 60000 when the property is
        // absent or does not parse.
        AppStart.start(java.lang.Long.getLong("start.runMs", 60000L)) {
            activity = it
            // Any missing link in the chain gives null, and comparing with true turns that null
            // into false.
            val weather = landscapeOf(it)?.context?.getLocation()?.weatherData?.currentWeather?.weatherData
            ShadowGles20.drawCount > 0 && weather?.hasData == true
        }
        val fragment = activity!!.getCurrentFragment()
        val landscape = landscapeOf(activity!!)
        assertNotNull("landscape", landscape)
        val location = landscape!!.context.getLocation()
        val temperature = WeatherFormatter.formatAirTemperature(location.weatherData.currentWeather.weatherData, false)
        assertNotNull("location", location.getInfo())
        // The place's name is checked only for the default sample, since another directory can
        // hold another place.
        if (System.getProperty("start.data") == null) assertEquals("the sample's location", "Manchester", location.getInfo()!!.name)
        // The formatted temperature passes if it contains at least one digit.
        assertTrue("temperature $temperature", temperature.any { it.isDigit() })
        assertTrue("frames drawn", ShadowGles20.drawCount > 0)
        assertTrue("active with the app in front", Host.shared.applicationBackgroundMonitor.isInActiveMode())
        // Boolean.getBoolean is true only when start.show equals "true", ignoring case.
        if (java.lang.Boolean.getBoolean("start.show")) {
            println("fragment: " + fragment!!.javaClass.name)
            println("location: " + location.getInfo()!!.name)
            println("temperature: $temperature")
            println("landscape: " + landscape.info?.id)
            println("draws: " + ShadowGles20.drawCount)
            // The path is relative to the working directory.
            val file = File("target/start-screen.png")
            AppStart.saveScreenshot(activity!!, file)
            println("screenshot: " + file.absolutePath)
        }
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // The landscape is read through the window's load task and counts once it is initialized,
        // without waiting for the window's preload.
        val landscape = runCatching { fragment.win.getLoadTask()?.landscapeContext?.landscape }.getOrNull()
        return landscape?.takeIf { it.isInitialized }
    }
}

/** The app left while it starts (before its GL surface, then while its wait screen shows) is destroyed, and a new start shows the location's landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLeftTest {
    private val server = LocalServer(File("stubs/server/sample")).start()

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theAppLeftWhileItStartsStartsAgain() {
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        // Left as soon as the main screen's window is made, while the wait screen shows.
        val first = AppStart.start(20000) { winOf(it) != null }
        // This check makes sure the activity is left mid-start and not after the start is done.
        assertFalse("still starting", winOf(first.get())!!.isPreloadCompleted)
        // The steps follow the lifecycle order: pause, stop, destroy.
        first.pause().stop().destroy()
        // Left again once the preload has made the window's UI atlas, before its landscape is in.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // This start is left at a later point: once the window has its UI atlas but the preload is
        // still incomplete.
        AppStart.runMainLooper(60000) { winOf(second.get())?.textureAtlas != null }
        assertFalse("still starting", winOf(second.get())!!.isPreloadCompleted)
        second.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppStart.runMainLooper(60000) { winOf(again)?.isPreloadCompleted == true }
        // The model is read only once the preload is done; otherwise the name is null and the
        // check fails.
        assertEquals("the landscape shows the place", "Manchester", winOf(again)?.takeIf { it.isPreloadCompleted }?.getModel()?.location?.getInfo()?.name)
    }

    /**
     * A fragment whose view is not yet created gives null, as does a current fragment that is not
     * a MainFragment.
     */
    private fun winOf(activity: MainActivity) = (activity.getCurrentFragment() as? MainFragment)?.takeIf { it.view != null }?.win
}

/** The app started from a weather alert notification opens the alerts of the notification's place. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartFromAlertTest {
    private val server = LocalServer(File("stubs/server/sample")).start()

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun anAlertNotificationStartsTheAppAndOpensTheAlerts() {
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        AppStart.makeProviders()
        // The notification's intent, as AlertNotificationController makes it.
        val intent = RainIntentFactory.createIntent(RuntimeEnvironment.getApplication())
            .addCategory("alert_notification").putExtra("alertLocationId", "gn:2643123")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var opened: Intent? = null
        AppStart.runMainLooper(60000) {
            // Each poll takes the next started intent off the activity's queue, so intents for
            // other activities are dropped. The first match is kept by the elvis.
            opened = opened ?: shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == WeatherAlertListActivity::class.java.name }
            opened != null
        }
        // The location id put in the intent must arrive as the abstractId extra of the started
        // alert list.
        assertEquals("gn:2643123", opened?.getStringExtra("abstractId"))
    }
}
