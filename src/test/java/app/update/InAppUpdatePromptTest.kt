package app.update

import app.debug.MainFragment
import app.model.StoreType
import buildinfo.BuildInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.StoreUtil

/**
 * The in-app update prompt of the Play build: "Download new version" in Settings comes back to the
 * main screen, which asks Play for the update (PlayAppUpdater); where the Play Store app is
 * missing (this host) the request fails and the store's page opens for the update.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InAppUpdatePromptTest {
    @Test
    fun downloadNewVersionFromSettingsAsksPlayAndFallsBackToTheStorePage() {
        // What the Play flavour's Host.initBuild sets.
        BuildInfo.store = StoreType.PLAY_STORE
        var activity: MainActivity? = null
        val controller = AppStart.start(30000) { activity = it; (it.getCurrentFragment() as? MainFragment)?.isAppReady == true }
        val fragment = activity!!.getCurrentFragment() as MainFragment

        fragment.openOptionsActivity()
        val settings = shadowOf(activity).nextStartedActivityForResult
        controller.pause().stop()
        // Settings' "Download new version" row finishes with result 9; the main screen comes back
        shadowOf(activity).receiveResult(settings.intent, 9, null)
        controller.restart().start().resume().postResume()
        val storeUrl = StoreUtil.getProductRatePageUrl()
        val started = ArrayList<String?>()
        AppStart.runMainLooper(5000) {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it.dataString ?: it.toString()) }
            storeUrl in started
        }

        assertTrue("Play asked for the update", ShadowLog.getLogs().any { it.tag == "PlayCore" && it.msg.contains("AppUpdateService") })
        assertTrue(started.toString(), storeUrl in started)
    }
}
