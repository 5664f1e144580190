package app.startup

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.debug.MainFragment
import app.host.Host
import app.time.TimeUtils
import buildinfo.BuildInfo
import buildinfo.Edition
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The payment reminder from the start: a free build's user whom the app let use everything for a
 * while (the temporary unlock), once the remote config says that payment is back and unlocking is
 * over, is shown the reminder with the days left, and the countdown starts at 7.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentReminderGuideTest {
    @Test
    fun theTemporarilyUnlockedUserIsRemindedThatPaymentIsBack() {
        // what a free flavour's Host.initBuild sets
        BuildInfo.setEdition(Edition.FREE)
        Host.loadModelAsync {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("payment_is_back_ru" to true, "can_unlock_for_ru" to false))
            YoModel.billingModel.isTemporaryUnlocked = true
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        val controller = AppStart.start(40000) { reminder() != null }
        val guides = (controller.get().getCurrentFragment() as MainFragment).win.surfaceSource
        assertTrue(guides.currentGuide.toString(), guides.currentGuide is PaymentReminderGuide)
        // (the free build also warns that a full edition is installed: the test's package is the full one)
        val dialog = reminder()!!
        assertEquals("Бесплатный период заканчивается", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("Осталось дней: 7"))
        assertEquals(7, GeneralOptions.instance.paymentIsBackSoonGuide.countdown)
    }

    private fun reminder() = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing } as AlertDialog?
}
