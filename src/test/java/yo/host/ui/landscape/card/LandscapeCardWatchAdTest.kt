package yo.host.ui.landscape.card

import ads.StandInAdProvider
import ads.StandInRewardedAd
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.res.ViewIds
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
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The free build: on the card of a paid landscape whose trial is spent, a tap on watch-an-ad loads
 * the rewarded video from the ad stand-in, which shows it; closed with no reward, the landscape
 * stays locked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCardWatchAdTest {
    @Test
    fun watchAnAdLoadsTheVideoAndNoRewardKeepsTheLandscapeLocked() {
        // Set before the providers and model load so they start in the free edition.
        BuildInfo.setEdition(Edition.FREE)
        AppStart.makeProviders()
        // the trial is spent as the model loads, before the organizer lists the landscape
        Host.loadModelAsync { LandscapeInfoCollection.get(NativeLandscapeIds.ID_LANDSCAPE_STATION).setTrialDaysCounter(0) }
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        AppStart.runMainLooper(20000) { Host.isReady() }
        // Confirms the licence is free before the landscape is listed.
        assertTrue("unpaid", YoModel.licenseManager.isFree)
        val info = LandscapeInfoCollection.get(NativeLandscapeIds.ID_LANDSCAPE_STATION)

        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        val model = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        // The item click should start the card; the next line pops that intent.
        model.onItemClick(model.categories.value!!.flatMap { it.items }.first { it.landscapeId == info.id })
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(organizer).nextStartedActivityForResult.intent).setup().get()
        AppStart.runMainLooper(20000) { card.findViewById<View?>(ViewIds.unlock_panel)?.visibility == View.VISIBLE }

        card.findViewById<View>(ViewIds.unlock_button).performClick()
        val network = YoModel.ad.rewardedVideoOwner.currentAdProvider as StandInAdProvider
        // Read again on each call; the nullable cast covers the time before any ad exists.
        fun ad() = network.rewardedAd as StandInRewardedAd?
        AppStart.runMainLooper(20000) { ad()?.isShowing == true }
        // Exactly one load for the single tap.
        assertEquals("loaded from the stand-in", 1, network.loadCount)

        // The user closes the video before its end: no reward.
        ad()!!.close()
        // The condition never holds, so the wait runs to its limit of 1000, giving any posted
        // reaction to the close time to run before the checks.
        AppStart.runMainLooper(1000) { false }
        assertFalse(card.isFinishing)
        assertFalse(info.isRewardedTrial())
        // The counter stays at the 0 set during loading, not the 3 that a reward gives.
        assertEquals(0, info.getTrialDaysCounter())
        // The panel still shows, so the user can try again.
        assertEquals(View.VISIBLE, card.findViewById<View>(ViewIds.unlock_panel).visibility)
    }
}
