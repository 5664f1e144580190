package app.tablet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.debug.MainFragment
import app.guide.WaterPhotoGuide
import app.host.Host
import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The startup guides on a tablet (sw720dp, landscape), past the first-run tutorial: an install
 * from before water on photos moved is told of it in the new-feature dialog, which on a tablet
 * keeps its picture in landscape (a phone in landscape drops it for room).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "sw720dp-w1280dp-h720dp-land-xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabletGuideTest {
    @Test
    fun theTabletShowsTheNewFeatureGuideWithItsPicture() {
        Host.loadModelAsync {
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            // installed before water on photos moved (version 1335)
            GeneralOptions.installVersionCode = "1300"
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        var activity: MainActivity? = null
        AppStart.start(40000) { activity = it; ShadowDialog.getLatestDialog()?.isShowing == true }
        val fragment = activity!!.getCurrentFragment() as MainFragment
        assertTrue(fragment.win.glView.screen is AppTabletScreenController)
        assertTrue(fragment.win.surfaceSource.currentGuide is WaterPhotoGuide)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Water on photos is moving now!", dialog.findViewById<TextView>(R.id.caption).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<ImageView>(R.id.image).visibility)
    }
}
