/*
 * Serves a current-weather file and a forecast file from a LocalServer in a temporary folder and
 * routes the app's HTTP through it. It then loads the model with that server's domain, a fixed
 * home and the first-run hints marked done. After the model loads, the shadowed UiModeManager is
 * set to television, and the app is started until its GL screen is preloaded. The main looper then
 * runs until the location title and the inspector's temperature appear. The test expects a
 * `TabletScreenController` here, where the tablet test expects an `AppTabletScreenController`.
 * `screenOf` and `textsOf` read the screen and its visible text, and `tearDown` closes the server
 * after each test.
 */
package app.tablet

import android.app.UiModeManager
import android.content.res.Configuration
import app.debug.MainFragment
import app.host.Host
import app.text.TextField
import app.time.TimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File
import java.time.Instant

/**
 * The main screen of a TV from the start, with the GL stand-in and the server stand-in: the
 * TV-style screen's location button shows the home location's name and its inspector the current
 * temperature of the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvMainScreenTest {
    /**
     * A fresh folder for each test that JUnit deletes afterwards; the server answers from it.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Set only when the test starts the server.
     */
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theTvMainScreenShowsTheLocationAndItsTemperature() {
        // One instant stamps `updateTime` in both files.
        val now = Instant.now()
        // The temperature 7 here is what the inspector is later checked for, converted to the
        // locale's units.
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"}, "provider": {"id": "metno"},
               "temperature": {"value": "7"}, "sky": {"description": {"value": "Overcast"}, "clouds": {"value": "overcast"}}}}"""
        )
        // A forecast with no intervals.
        File(folder.root, "forecast.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"},
               "provider": {"id": "metno"}, "intervals": {"interval": []}}}"""
        )
        // Started after both files are written and before the model loads, since the domain
        // override needs `server.domain`.
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        // The same flags the guide test sets to start past the first-run tutorial.
        Host.loadModelAsync {
            AppOptions.setDomainOverride(server.domain)
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        // a TV: the UI mode service answers television
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // The UI mode is switched to television above, before this start, so it is already in
        // place when the activity comes up.
        var activity: MainActivity? = null
        // `activity` takes each activity the check sees, and the start ends once the screen
        // reports it is preloaded.
        AppStart.start(30000) { activity = it; screenOf(it)?.isPreloaded() == true }
        val screen = screenOf(activity!!)!!
        // The TV configuration gets this screen type, not the tablet's
        // `AppTabletScreenController`.
        assertTrue(screen is TabletScreenController)
        val inspector = screen.inspectorFolderController.inspectorPanel
        // Both the title and the temperature come after preload, so the looper keeps running until
        // both are shown or the timeout passes.
        AppStart.runMainLooper(20000) {
            screen.weatherPanel?.titleText?.getText() == "Oxford" && "45°" in textsOf(inspector)
        }
        assertEquals("Oxford", screen.weatherPanel?.titleText?.getText())
        // 7 degrees C, shown in the units of the test's locale (en-US: F)
        assertTrue(textsOf(inspector).toString(), "45°" in textsOf(inspector))
    }

    /**
     * Returns null when the fragment is not a MainFragment or preload is not complete, and also
     * when reading the screen throws.
     */
    private fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { f.win.glView.screen.takeIf { f.win.isPreloadCompleted } }.getOrNull()
    }

    /**
     * Walks the tree depth-first and skips any hidden node together with all of its children. It
     * copies each child list before visiting it and returns non-empty texts in tree order.
     */
    private fun textsOf(o: DisplayObject): List<String> {
        val texts = ArrayList<String>()
        fun walk(d: DisplayObject) {
            if (!d.isVisible) return
            if (d is TextField && d.getText().isNotEmpty()) texts.add(d.getText())
            if (d is DisplayObjectContainer) d.children.toList().forEach { walk(it) }
        }
        walk(o)
        return texts
    }
}
