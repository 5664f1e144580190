package yo.host.ui.landscape.card

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.organizer.LandscapeOrganizerViewModel
import app.res.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/**
 * The landscape card as the organizer opens it for one of its listed landscapes: the card loads
 * (its comments asked once, not again on each row change) and its open button hands the landscape
 * back to the organizer, which makes it the location's landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCardActivityTest {
    @Test
    fun theCardsOpenButtonMakesTheLandscapeTheLocations() {
        AppStart.makeProviders()
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        val model = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        val home = YoModel.locationManager.resolveId("#home")!!
        val current = YoModel.landscapeManager.findLandscapeIdForLocationId(home)
        val item = model.categories.value!!.flatMap { it.items }.first { !it.isPremium && it.landscapeId != current }
        model.openCard(item)
        val cardIntent = shadowOf(organizer).nextStartedActivityForResult.intent
        assertEquals(LandscapeCardActivity::class.java.name, cardIntent.component!!.className)

        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, cardIntent).setup().get()
        fun button() = card.findViewById<View?>(ViewIds.action_button)
        AppStart.runMainLooper(20000) { button()?.visibility == View.VISIBLE }
        button()!!.performClick()
        assertTrue(card.isFinishing)

        shadowOf(organizer).receiveResult(cardIntent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        assertTrue("organizer done", organizer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals(item.landscapeId, shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
        assertNotEquals(current, item.landscapeId)
        assertEquals(item.landscapeId, YoModel.landscapeManager.findLandscapeIdForLocationId(home))
    }
}
