package yo.host.ui.landscape.card

import ads.StandInAdProvider
import ads.InterstitialAd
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
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The free build, the ad network with no video to serve: on the card of a paid landscape whose
 * trial is spent, watch-an-ad waits for the video, then shows the interstitial that loaded in its
 * place; once the user closes it, the landscape gets its three rewarded trial days, as for a video
 * watched to its end; the used-up ad gives way to the next one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCardInterstitialTest {
    @Test
    fun withNoVideoTheInterstitialStandsIn() {
        BuildInfo.setEdition(Edition.FREE)
        AppStart.makeProviders()
        // the trial is spent as the model loads, before the organizer lists the landscape
        Host.loadModelAsync { LandscapeInfoCollection.get(NativeLandscapeIds.ID_LANDSCAPE_STATION).setTrialDaysCounter(0) }
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        AppStart.runMainLooper(20000) { Host.isReady() }
        val info = LandscapeInfoCollection.get(NativeLandscapeIds.ID_LANDSCAPE_STATION)

        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        val model = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        model.onItemClick(model.categories.value!!.flatMap { it.items }.first { it.landscapeId == info.id })
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(organizer).nextStartedActivityForResult.intent).setup().get()
        AppStart.runMainLooper(20000) { card.findViewById<View?>(ViewIds.unlock_panel)?.visibility == View.VISIBLE }

        (YoModel.ad.rewardedVideoOwner.currentAdProvider as StandInAdProvider).fill = 0
        card.findViewById<View>(ViewIds.unlock_button).performClick()
        val owner = YoModel.ad.interstitialOwner
        fun ad() = InterstitialOwner::class.java.getDeclaredMethod("getInterstitial").also { it.isAccessible = true }.invoke(owner) as InterstitialAd?
        AppStart.runMainLooper(30000) { ad()?.isShowing == true }
        assertFalse(YoModel.ad.rewardedVideoOwner.isLoaded())

        var loads = 0
        owner.onLoadFinish.listen { loads++ }
        ad()!!.close()
        AppStart.runMainLooper(5000) { card.isFinishing }
        assertTrue(card.isFinishing)
        assertTrue("unlocked", shadowOf(card).resultIntent.getBooleanExtra("landscape_unlocked", false))
        assertTrue(info.isRewardedTrial())
        assertEquals(3, info.getTrialDaysCounter())

        // the shown ad is used up: its close asks for the next one, which loads
        AppStart.runMainLooper(5000) { loads > 0 }
        assertEquals(1, loads)
    }
}
