package app.store

import androidx.preference.SwitchPreferenceCompat
import app.host.Host
import app.model.StoreType
import billing.StandInBillingService
import buildinfo.BuildInfo
import buildinfo.Edition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

/**
 * A paid feature of the free Play build, whose billing is the store's stand-in (no purchase):
 * hiding the links bar in Settings is "Available in Full Version"; switching it off opens the
 * store's full-version offer and the bar stays on, the licence locked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class FreeBuildPaidFeatureTest {
    @Test
    fun hidingTheLinksBarOpensTheStoreOfferAndStaysLocked() {
        // What a free Play flavour's Host.initBuild sets.
        BuildInfo.setEdition(Edition.FREE)
        BuildInfo.store = StoreType.PLAY_STORE
        AppStart.makeProviders()
        // the links bar is shown (its default)
        UiOptions.toShowCopyrightBar = true
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun bar() = (activity.getCurrentFragment() as SettingsActivity.SettingsFragment?)
            ?.findPreference<SwitchPreferenceCompat>("show_copyright_bar")
        AppStart.runMainLooper(20000) { Host.isReady() && bar()?.isVisible == true }
        val service = YoModel.billingController.service as StandInBillingService
        assertTrue("the store's billing answered", service.isConnected && service.purchases.isEmpty())
        val bar = bar()!!
        assertEquals("Available in Full Version", bar.summary)

        bar.performClick()
        AppStart.runMainLooper(1000) { false }

        assertEquals("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER", shadowOf(activity).nextStartedActivity?.action)
        assertTrue("the bar stays on", UiOptions.toShowCopyrightBar && bar.isChecked)
        assertFalse(YoModel.licenseManager.isUnlimited)
    }
}
