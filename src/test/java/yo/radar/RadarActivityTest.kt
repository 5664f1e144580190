package yo.radar

import android.view.ViewGroup
import app.ads.RadarFragment
import app.debug.MainFragment
import app.host.Host
import app.model.StoreType
import billing.StandInBillingServiceFactory
import buildinfo.BuildInfo
import buildinfo.Edition
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * The radar screen as a free user opens it from the main screen (MainFragment.openRadarActivity,
 * for the main screen's location, once the app has started): it shows the map stand-in in its map
 * frame, and its banner slot loads an ad from the ad stand-in (the provider that served is saved
 * for the next start) and takes the banner's height.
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

    @Test
    fun opensFromTheMainScreenWithTheMapAndTheBannerForAFreeUser() {
        File(folder.root, "auth.json").writeText("""{"token_type": "Bearer", "access_token": "t1", "expires_in": 3600}""")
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
    }
}
