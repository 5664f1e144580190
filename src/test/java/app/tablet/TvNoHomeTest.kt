package app.tablet

import android.app.UiModeManager
import android.content.res.Configuration
import app.system.AppBootstrap
import app.text.TextField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.After
import org.junit.rules.TemporaryFolder
import server.LocalServer
import server.ServerConfig
import java.io.File
import app.host.Host
import yo.core.options.AppOptions
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.tv.TvFragment

/**
 * The main screen of a TV from the start with no home location chosen: MainActivity lays the TV
 * root (TvFragment) with its TV-style screen; with no device location, home is the place the
 * server finds for the TV's address, and the location button shows it once it is known.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvNoHomeTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun withoutAHomeTheTvShowsThePlaceOfItsIpAddress() {
        // the server's place for the request's own address
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2643123", "name": "Manchester", "path": "2635167/6269131/2643123",
               "latitude": 53.48, "longitude": -2.24, "e_time_zone": "+00:00"}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        val app = RuntimeEnvironment.getApplication()
        // a TV from the start: the UI mode answers television, read again as the app reads it when it starts
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        AppBootstrap.update(false)
        var activity: MainActivity? = null
        AppStart.start(40000) { activity = it; screenOf(it)?.weatherPanel?.titleText?.getText() == "Manchester" }
        val fragment = activity!!.getCurrentFragment() as TvFragment
        val screen = screenOf(activity!!)!!
        assertTrue(screen is TabletScreenController)
        assertEquals(null, YoModel.locationManager.getFixedHomeId())
        assertEquals("Manchester", screen.weatherPanel?.titleText?.getText())
        // a location is ready: the navigation stays closed
        assertFalse(fragment.tvRoot.isOpen)
    }

    private fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? TvFragment ?: return null
        return runCatching { f.getController().glView.screen }.getOrNull()
    }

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
