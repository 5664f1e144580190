package yo.radar

import app.debug.MainFragment
import landscape2.Landscape
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.LocalRadarServer
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.DebugOptions

/**
 * The radar screen opened over the main screen (as MainFragment.openRadarActivity opens it): the
 * stopped main screen's landscape is paused (its parts' timers and actors wait) while the radar
 * is up, and plays again once the main screen is back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarOverMainScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalRadarServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    @Test
    fun theStoppedMainScreensLandscapePausesUnderTheRadar() {
        // the radar server (it has no data: the radar screen shows its error)
        server = LocalRadarServer(folder.root).start().also { DebugOptions.mapServerUrl = it.baseUrl }
        // the landscape shown in the main screen's nest
        fun landscape(activity: MainActivity): Landscape? = (activity.getCurrentFragment() as? MainFragment)?.let {
            runCatching { it.win.glView.ui.navigation.getLandscapeView().landscape }.getOrNull()
        }
        val mainController = AppStart.start(30000) { landscape(it)?.isPlay == true && ShadowGles20.drawCount > 0 }
        val main = mainController.get()
        val landscape = checkNotNull(landscape(main))
        assertTrue("the landscape plays on the main screen", landscape.isPlay)

        (main.getCurrentFragment() as MainFragment).openRadarActivity()
        val intent = checkNotNull(shadowOf(main).nextStartedActivity)
        mainController.pause()
        val radar = Robolectric.buildActivity(RadarActivity::class.java, intent).setup()
        mainController.stop()
        AppStart.runMainLooper(5000) { !landscape.isPlay }
        assertFalse("the stopped main screen's landscape is paused", landscape.isPlay)

        // back from the radar: the radar pauses, the main screen starts and resumes again
        radar.pause()
        mainController.restart().resume()
        AppStart.runMainLooper(5000) { landscape.isPlay }
        assertTrue("the landscape plays again", landscape.isPlay)
    }
}
