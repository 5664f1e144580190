/*
 * Serves a fixed location and a clear, 7° current weather from files in a temporary folder, starts
 * the app on them, and waits until the landscape has drawn and loaded that weather. The test then
 * rewrites the location's current weather three times through currentWeather. After each rewrite
 * it runs the main looper and reads the rain, snow, cloud, overcast and lightning objects that
 * find located on the render stage. Next it moves the shown moment to a night, then a day, then
 * two picked days, and checks light, fog, sky brightness and garlands. The server, proxy and
 * domain override must be in place before AppStart.start; tearDown undoes the override and closes
 * the server.
 */
package yo.activity

import app.clouds.CumulusBox
import app.debug.MainFragment
import app.host.Host
import app.sky.clouds.OvercastLayer
import app.time.TimeUtils
import app.water2.OceanSoundPart
import app.weather.precip.RainBox
import app.weather.precip.SnowSheet
import app.weather2.WeatherState
import color.ColorUtils2
import id.LighteningBox
import landscape2.Landscape
import landscape4.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.file.DirectoryPath
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import server.LocalServer
import server.ServerConfig
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import java.io.File
import java.time.Instant
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The main screen's landscape from the start follows the weather of its location (rain, snow,
 * clouds, wind) and the moment shown (night and day), over the frames that follow each change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeWeatherTest {
    /**
     * A fresh directory for each test, removed after it; the server serves the two JSON files
     * written into its root.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Assigned only after the data files exist, because LocalServer is built on the folder's root.
     */
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        // The override names this test's server, so it is cleared before that server closes.
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun theLandscapeFollowsTheWeatherAndTheTimeOfDay() {
        // The location's time zone is +00:00, the same zone noonOf builds its times in.
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        // The served weather is clear with no wind or precipitation, so rain, overcast, wind and
        // thunder in the checks below can only come from the edits made through currentWeather.
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "${Instant.now()}"},
               "provider": {"id": "metno"}, "temperature": {"value": "7"}, "sky": {"clouds": {"value": "clear"}}}}"""
        )
        // The order matters: the server starts, the app's HTTP traffic goes through it, and the
        // model gets the server's domain when it loads, all before the activity starts.
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        var activity: MainActivity? = null
        // The predicate records the activity on every call and holds once landscapeOf finds an
        // initialized landscape, so activity is set when start returns.
        AppStart.start(20000) { activity = it; landscapeOf(it) != null }
        val landscape = landscapeOf(activity!!)!!
        val context = landscape.context
        // the location's weather from the server stand-in comes first (valid for an hour), so
        // that load does not replace the weather set below
        val current = context.getLocation().weatherData.currentWeather
        // hasData is read on the location's own thread. At least one frame must also have been
        // drawn before the landscape's objects are looked up.
        AppStart.runMainLooper(15000) { ShadowGles20.drawCount > 0 && onGlThread(context.getLocation().thread) { current.weatherData.hasData } }
        val rain = find(landscape, RainBox::class.java)
        val snow = find(landscape, SnowSheet::class.java)
        val cumulus = find(landscape, CumulusBox::class.java)
        val clouds = cumulus.getCloudField()
        // The first child of the overcast layer is the object whose visibility is checked.
        val overcast = find(landscape, OvercastLayer::class.java).children[0]
        // the ocean's sound on this landscape, enabled again as the water layer does back on stage, not muted
        val oceanLoops = onGlThread(context.getLocation().thread) {
            val loadTask = OceanSoundPart.createLoadTask(context, DirectoryPath(folder.root.path))
            // The part is built from the temporary folder, then disabled and enabled in turn. Its
            // loops are read back on the same thread.
            OceanSoundPart(context, loadTask).apply { isEnabled = false; isEnabled = true }
            loadTask.getLoops()
        }

        currentWeather(context) {
            it.sky.clouds.value = "overcast"
            it.sky.precipitation.mode = "rain"
            it.sky.precipitation.intensity = "regular"
            it.wind.speed.value = 8f
            it.wind.direction.value = 90f
        }
        // The predicate is never true, so the looper always runs the full 2000 ms, giving the
        // landscape frames in which to apply the change.
        AppStart.runMainLooper(2000) { false }
        assertTrue("raining", rain.sheet.isVisible)
        assertFalse("not snowing", snow.isVisible)
        assertTrue("overcast sky", overcast.isVisible)
        assertEquals("no cumulus under an overcast sky", 0, clouds.clouds().size)
        // The tolerance is 0, so the rain's wind speed must equal the edited 8 exactly.
        assertEquals("the rain slants with the wind", 8f, rain.sheet.windSpeed, 0f)
        assertTrue("fog in the rain", context.fog.getDensity() > 0f)
        // The loop's volume is read on the location's thread, where the sound part was built.
        assertTrue("the ocean's strong-wind loop follows the wind", onGlThread(context.getLocation().thread) { oceanLoops[2].volume } > 0f)

        // Each edit changes the same weather object, so fields left unset keep their values: the
        // intensity stays "regular" from the previous step.
        currentWeather(context) {
            it.sky.clouds.value = "partlyCloudy"
            it.sky.precipitation.mode = "snow"
            it.wind.speed.value = 2f
            it.wind.direction.value = 270f
        }
        AppStart.runMainLooper(2000) { false }
        assertFalse("rain stopped", rain.sheet.isVisible)
        assertTrue("snowing", snow.isVisible)
        assertFalse("overcast gone", overcast.isVisible)
        assertTrue("cumulus clouds", clouds.clouds().size > 0)
        assertEquals("clouds drift with the wind from the other side", -4f, clouds.getWindSpeed(), 0f)

        // The wind of 2 at 270° set in the previous step carries over into this thunderstorm.
        currentWeather(context) {
            it.sky.clouds.value = "overcast"
            it.sky.precipitation.mode = "rain"
            it.sky.thunderstorm.setHave(true)
        }
        val lightning = find(landscape, LighteningBox::class.java)
        // Lightning does not appear at once, so the loop waits up to 20 s for the box to gain a
        // child.
        AppStart.runMainLooper(20000) { lightning.children.isNotEmpty() }
        assertTrue("lightning in a thunderstorm", lightning.children.isNotEmpty())

        // The time bar moves the shown moment: to 2 a.m., then to 1 p.m. of the next day (a moment
        // within half an hour of now would show the current weather, rain and fog).
        val moment = context.momentModel.moment
        // The day's start plus 7,200,000 ms.
        onGlThread(context.getLocation().thread) { moment.setLocalTime(moment.getDayStart() + 2 * 3600000L) }
        AppStart.runMainLooper(2000) { false }
        assertTrue("dark at night", context.ambientLight.isDark())
        // The sky colour at ratio 255, reduced to one brightness value, is compared later with the
        // same reading by day.
        val nightSky = onGlThread(context.getLocation().thread) { ColorUtils2.brightness(cumulus.skyModel.getColorForRatio(255)) }
        // 37 h after the day's start is 24 h plus 13 h, which is 133,200,000 ms.
        onGlThread(context.getLocation().thread) { moment.setLocalTime(moment.getDayStart() + 37 * 3600000L) }
        AppStart.runMainLooper(2000) { false }
        // The tolerance is 0, so any fog left over from the rain fails the check.
        assertEquals("the fog lifts with the rain gone", 0f, context.fog.getDensity(), 0f)
        assertFalse("light by day", context.ambientLight.isDark())
        val daySky = onGlThread(context.getLocation().thread) { ColorUtils2.brightness(cumulus.skyModel.getColorForRatio(255)) }
        assertTrue("the sky at the horizon is brighter by day ($daySky) than at night ($nightSky)", daySky > nightSky)

        // A day picked in the forecast: garlands hang in the landscape in December, not in June.
        onGlThread(context.getLocation().thread) { moment.setLocalTime(noonOf(2026, Calendar.DECEMBER, 20)) }
        AppStart.runMainLooper(2000) { false }
        assertTrue("garlands in December", context.winterDecorations.garlandsVisible)
        onGlThread(context.getLocation().thread) { moment.setLocalTime(noonOf(2026, Calendar.JUNE, 20)) }
        AppStart.runMainLooper(2000) { false }
        assertFalse("no garlands in June", context.winterDecorations.garlandsVisible)
    }

    /** A new current weather of the landscape's location, as a loaded weather record brings it (on the location's thread). */
    private fun currentWeather(context: LandscapeContext, edit: (WeatherState) -> Unit) = onGlThread(context.getLocation().thread) {
        // The record edited here is the one whose hasData the test waited for.
        val current = context.getLocation().weatherData.currentWeather
        val weather = current.weatherData
        weather.hasData = true
        weather.updateTime.value = TimeUtils.nowGmt()
        // The fixed fields are written before the edit, so an edit could still override them.
        weather.temperature.value = 10f
        edit(weather)
        // After the edit, the record is marked pending and its change is announced. A change event
        // is then emitted on the current weather's signal.
        weather.markPending()
        weather.notifyIfChanged()
        current.weatherSignal.emit(DeltaEvent(Event.changeType(), Any()))
    }

    /**
     * clear() drops the fields the new calendar took from the present time. The result is exactly
     * 12:00:00.000 UTC on the given day; the month is Calendar's zero-based constant.
     */
    private fun noonOf(year: Int, month: Int, day: Int): Long =
        GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, day, 12, 0) }.timeInMillis

    /**
     * A depth-first search from the render stage that returns the first object of the given type,
     * a parent before its children. It throws IllegalStateException naming the type if none is
     * found.
     */
    private fun <T> find(landscape: Landscape, type: Class<T>): T {
        fun walk(d: DisplayObject): T? {
            if (type.isInstance(d)) return type.cast(d)
            // Each child list is copied before the walk, so a change to the stage during the
            // search does not disturb the iteration.
            if (d is DisplayObjectContainer) for (c in d.children.toList()) walk(c)?.let { return it }
            return null
        }
        return checkNotNull(walk(landscape.context.getRenderStage())) { "${type.simpleName} not on the stage" }
    }

    /**
     * Returns null at the first stage that is not ready, so AppStart.start can keep polling.
     * runCatching turns an exception from any read into null.
     */
    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // the landscape is set up on the GL thread; the window's preload finishes after it
        if (runCatching { fragment.win.isPreloadCompleted }.getOrNull() != true) return null
        val task = runCatching { fragment.win.getLoadTask() }.getOrNull() ?: return null
        val landscape = runCatching { task.getLandscape() }.getOrNull() ?: return null
        return if (landscape.isInitialized) landscape else null
    }
}
