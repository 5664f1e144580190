package app.banner

import android.view.View
import android.view.ViewGroup
import app.host.Host
import app.time.TimeUtils
import buildinfo.BuildInfo
import buildinfo.Edition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings

/**
 * The free build (edition FREE, in the beta store, which has no billing): the app starts, the user
 * is free and not in trial, and the main window's banner slot loads from the ad stand-in and
 * reports its events (loaded: the serving network is kept for the next start; a tap: the click
 * is recorded).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FreeBuildBannerTest {
    @Test
    fun theFreeBuildStartsAndItsBannerLoadsAndReportsAClick() {
        // What a free flavour's Host.initBuild sets; the beta store stays.
        BuildInfo.setEdition(Edition.FREE)
        var activity: MainActivity? = null
        // loaded: the network that served is kept for the next start
        AppStart.start(30000) { activity = it; findBannerView(it.window.decorView) != null && AppOptions.getBannerAdProviderState() != null }

        assertTrue("Host ready", Host.isReady())
        val licence = YoModel.licenseManager
        assertTrue(licence.isFree && !licence.isUnlimited && !licence.isTrial)
        assertEquals("loaded from the primary network's stand-in", "admob", AppOptions.getBannerAdProviderState())
        // the stand-in network's banner view, placed in the window by the slot
        val adView = findBannerView(activity!!.window.decorView)
        assertEquals(View.VISIBLE, adView!!.visibility)

        adView.performClick()
        assertFalse("a tap is recorded", TimeUtils.isUnset(AdsSettings.INSTANCE.psiDisplayTimestamp))
    }

    private fun findBannerView(view: View): View? {
        if (view.javaClass == View::class.java && view.hasOnClickListeners()) return view
        if (view !is ViewGroup) return null
        for (i in 0 until view.childCount) findBannerView(view.getChildAt(i))?.let { return it }
        return null
    }
}
