package yo.radar

import android.view.View
import android.view.ViewGroup
import yo.host.map.YoGoogleMap
import yo.radar.view.RadarTimeControlBar
import app.ads.RadarFragment
import app.debug.MainFragment
import app.host.Host
import app.model.StoreType
import billing.StandInBillingServiceFactory
import buildinfo.BuildInfo
import buildinfo.Edition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.LocalRadarServer
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.options.DebugOptions
import java.io.File
import app.checker.CheckerDrawable
import java.io.ByteArrayOutputStream
import android.graphics.Bitmap
import app.time.TimeUtils
import server.LoopbackServer

/**
 * The radar screen as a free user opens it from the main screen (MainFragment.openRadarActivity,
 * for the main screen's location, once the app has started): it shows the map stand-in in its map
 * frame, its banner slot loads an ad from the ad stand-in (the provider that served is saved for
 * the next start) and takes the banner's height; the frames' tile providers get their tiles from
 * the radar server stand-in (a failed one shows the error image) and play moves the time line.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalRadarServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    private fun iso(time: Long) = TimeUtils.formatDateTime(time) + "Z"

    @Test
    fun opensFromTheMainScreenWithTheMapAndTheBannerForAFreeUser() {
        File(folder.root, "auth.json").writeText("""{"token_type": "Bearer", "access_token": "t1", "expires_in": 3600}""")
        // the radar server's layers: the European radar (now and two half hours back) and the
        // 15-minute precipitation forecast (an hour on); tiles of zoom 6 around Oxford for each
        val now = TimeUtils.parseDateTime("2026-12-14T05:00:00Z")
        val radar = listOf(now - 3600000, now - 1800000, now)
        val forecast = (0..4).map { now + it * 900000L }
        fun image(id: Int, times: List<Long>) = """{"id": $id, "title": "layer $id", "times": {"updated": "${iso(now)}",
            "current": ${times.indexOf(now)}, "available": [${times.joinToString { "\"${iso(it)}\"" }}]},
            "extent": {"minLat": 34.5, "maxLat": 71.0, "minLon": -25.0, "maxLon": 45.0, "minZoom": 3, "maxZoom": 9}}"""
        File(folder.root, "capabilities.json").writeText("""{"images": [${image(5, radar)}, ${image(22, forecast)}]}""")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        for ((layer, times) in listOf(5 to radar, 22 to forecast)) {
            for (time in times) {
                val dir = File(folder.root, "tiles/$layer/${LoopbackServer.safe(iso(time))}").apply { mkdirs() }
                for (x in 26..37) for (y in 15..27) File(dir, "6_${x}_$y.png").writeBytes(png)
            }
        }
        // one tile of the shown frame is missing on the server: its load fails
        val failed = File(folder.root, "tiles/5/${LoopbackServer.safe(iso(now))}/6_31_21.png")
        failed.delete()
        val server = LocalRadarServer(folder.root).start()
        this.server = server
        DebugOptions.mapServerUrl = server.baseUrl
        // Host.initBuild sets the unlimited edition of the beta store; the free edition of the Play
        // store (its billing stand-in answers unpaid) is the one that shows ads
        BuildInfo.setEdition(Edition.FREE)
        BuildInfo.store = StoreType.PLAY_STORE
        YoModel.billingServiceFactory = StandInBillingServiceFactory()
        // the main screen is ready with its location and landscape, and the ongoing notification it
        // starts shows the home location
        val mainController = AppStart.start(30000) {
            val fragment = it.getCurrentFragment() as? MainFragment
            fragment != null && runCatching { fragment.getLocationInfo() }.isSuccess &&
                runCatching { fragment.win.getLoadTask()!!.landscapeContext.landscape.isInitialized }.getOrDefault(false) &&
                ShadowGles20.drawCount > 0 &&
                Host.shared.geoController?.model?.model?.getLocationInfo() != null
        }
        val main = mainController.get()
        assertTrue(YoModel.licenseManager.isFree)

        (main.getCurrentFragment() as MainFragment).openRadarActivity()
        val intent = checkNotNull(shadowOf(main).nextStartedActivity)
        // as Android does: the main screen pauses, the radar screen comes up, the main screen stops
        mainController.pause()
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        mainController.stop()
        val provider = checkNotNull(YoAdvertisingAccess.primaryAdvertising).id
        AppStart.runMainLooper(5000) { AppOptions.getBannerAdProviderState() == provider }

        val app = RuntimeEnvironment.getApplication()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.radar_container) as RadarFragment
        val view = fragment.requireView() as ViewGroup
        assertTrue("map stand-in shown", view.findViewById<ViewGroup>(R.id.map).childCount > 0)
        assertEquals(provider, AppOptions.getBannerAdProviderState())
        val banner = view.getChildAt(view.childCount - 1)
        assertEquals((50 * app.resources.displayMetrics.density).toInt(), banner.layoutParams.height)

        // the shown frame's tile provider is asked for the tiles of the view and gets them from the
        // radar server: the server's image, and the error image where the server had none
        val map = (RadarFragment::class.java.getDeclaredField("map").apply { isAccessible = true }.get(fragment) as YoGoogleMap).map
        val errorImage = CheckerDrawable.renderPng(activity, true)
        fun shown(key: String) = map.tileOverlays.filter { it.isVisible }.mapNotNull { it.tiles[key]?.data }
        AppStart.runMainLooper(20000) { shown("6/31/21").any { it.contentEquals(errorImage) } && shown("6/31/20").any { it.contentEquals(png) } }
        assertTrue("tile asked", server.requests.any { it.startsWith("GET /api/v1/tiles/6/31/20?") && it.endsWith("&layer=5") })
        assertTrue("tile received", shown("6/31/20").any { it.contentEquals(png) })
        assertTrue("failed tile shown as the error image", shown("6/31/21").any { it.contentEquals(errorImage) })

        // the time line stands at "now" among the four frames (three radar, one forecast); play moves it on
        val timeline = view.findViewById<RadarTimeControlBar>(R.id.control_bar).timeLineSeekBar.seekBarWithLabel
        AppStart.runMainLooper(5000) { timeline.seekBar.max == 3 }
        assertEquals(2, timeline.progress)
        view.findViewById<View>(R.id.top_button).performClick()
        AppStart.runMainLooper(5000) { timeline.progress != 2 }
        assertNotEquals("the time line moved to the next frame ready", 2, timeline.progress)
    }
}
