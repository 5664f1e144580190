package app.review

import app.debug.MainFragment
import app.model.StoreType
import buildinfo.BuildInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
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
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.StoreUtil

/**
 * The review prompt of the Play build: "Rate" in Settings comes back to the main screen, which,
 * with in-app reviews on (remote config), asks Play's review flow (AppReviewer); where the Play
 * Store app is missing (this host) the flow fails and the store's rate page opens instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewPromptTest {
    @Test
    fun rateFromSettingsAsksPlaysReviewFlowAndFallsBackToTheRatePage() {
        // What the Play flavour's Host.initBuild sets.
        BuildInfo.store = StoreType.PLAY_STORE
        var activity: MainActivity? = null
        val controller = AppStart.start(30000) { activity = it; (it.getCurrentFragment() as? MainFragment)?.isAppReady == true }
        val fragment = activity!!.getCurrentFragment() as MainFragment
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("in_app_reviews" to true))

        fragment.openOptionsActivity()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component?.className)
        controller.pause().stop()
        // Settings' "Rate" row finishes with result 10; the main screen comes back
        shadowOf(activity).receiveResult(settings.intent, 10, null)
        controller.restart().start().resume().postResume()
        val rateUrl = StoreUtil.getProductRatePageUrl()
        val started = ArrayList<String?>()
        AppStart.runMainLooper(5000) {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it.dataString ?: it.toString()) }
            rateUrl in started
        }

        assertTrue("Play's review flow asked", ShadowLog.getLogs().any { it.tag == "PlayCore" && it.msg.contains("requestInAppReview") })
        assertTrue(started.toString(), rateUrl in started)
    }
}
