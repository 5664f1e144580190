/*
 * Starts one organizer only to bring Host up, then switches the licence to the billing model, sets
 * the FREE edition and zeroes Station's trial counter. A second organizer, built after these
 * changes, supplies the listing and the view model. The item click is expected to start the card
 * for a result rather than finish the organizer. The card is then built from that intent and
 * checked for which buttons show.
 */
package yo.host.ui.landscape.card

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.organizer.LandscapeOrganizerViewModel
import app.res.ViewIds
import app.host.Host
import buildinfo.BuildInfo
import buildinfo.Edition
import org.junit.Assert.assertEquals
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
 * The free edition with the billing stand-in (nothing bought): a tap on a paid landscape whose
 * trial is spent opens its card, which asks to unlock it (unlock button and watch-an-ad panel) and
 * offers no open button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCardUnlockTest {
    @Test
    fun aPaidLandscapesCardAsksToUnlockIt() {
        AppStart.makeProviders()
        // This organizer is not kept; it only drives Host to ready.
        Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup()
        // The licence and edition changes below come only after this wait, once Host's own
        // start-up has run.
        AppStart.runMainLooper(20000) { Host.isReady() }
        // The free flavour (Host.initBuild sets the unlimited one), its licence read from billing.
        YoModel.licenseManager.billingModel = YoModel.billingModel
        BuildInfo.setEdition(Edition.FREE)
        // Checked here so that a licence failure is reported before any listing check.
        assertTrue("unpaid", YoModel.licenseManager.isFree)
        // Station's 7 trial days spent.
        LandscapeInfoCollection.get(STATION).setTrialDaysCounter(0)

        // Built after the changes above, so its listing reflects the spent trial and the free
        // licence.
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        val model = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        val paid = model.categories.value!!.flatMap { it.items }.first { it.landscapeId == STATION }
        assertTrue("listed locked", paid.isPremium)
        model.onItemClick(paid)
        // Pops the intent the click started for a result; the card is built from it below.
        val cardIntent = shadowOf(organizer).nextStartedActivityForResult.intent
        assertEquals(LandscapeCardActivity::class.java.name, cardIntent.component!!.className)
        // The organizer stays open because the paid landscape was not chosen.
        assertTrue("not chosen", !organizer.isFinishing)

        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, cardIntent).setup().get()
        // The secondary button is the one treated as unlock here.
        fun unlock() = card.findViewById<View?>(ViewIds.secondary_button)
        AppStart.runMainLooper(20000) { unlock()?.visibility == View.VISIBLE }
        // GONE, not INVISIBLE: the card leaves no open button.
        assertEquals(View.GONE, card.findViewById<View>(ViewIds.action_button).visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(ViewIds.unlock_panel).visibility)
    }

    private companion object {
        /**
         * Alias used both to zero the counter and to find the listed item.
         */
        const val STATION = NativeLandscapeIds.ID_LANDSCAPE_STATION
    }
}
