/*
 * Builds the organizer activity directly and waits until the first category row's inner
 * RecyclerView has laid out a child. It checks that row's title and item count and clicks the
 * first item. The result extra must then equal the landscape the landscape manager holds for the
 * "#home" location.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import yo.lib.mp.model.YoModel

/**
 * The landscape organizer opened as Android opens it: once Host is ready it lists the categories
 * with their landscapes, and a tap on a free one makes it the location's landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeOrganizerActivityTest {
    @Test
    fun listsTheCategoriesAndATapChoosesTheLandscape() {
        AppStart.makeProviders()
        val activity = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        // Both helpers return null until the views exist, and each call looks them up again, so
        // the wait below can poll them.
        fun list() = activity.findViewById<RecyclerView?>(R.id.categories_list)
        fun row(i: Int) = list()?.getChildAt(i)?.findViewById<RecyclerView>(R.id.category_items)
        // Counts laid-out child views, not adapter items, so the click below has a view to hit.
        AppStart.runMainLooper(20000) { (row(0)?.childCount ?: 0) > 0 }

        val title = list()!!.getChildAt(0).findViewById<TextView>(R.id.category_title).text.toString()
        assertTrue("first category titled", title.isNotEmpty())
        assertTrue("first category '$title' lists landscapes", row(0)!!.adapter!!.itemCount > 0)

        // Nothing runs the looper after this click, so finishing, the result and the stored
        // landscape must all be set within it.
        row(0)!!.getChildAt(0).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val chosen = shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId")
        // resolveId can return null; the !! then fails the test.
        val home = YoModel.locationManager.resolveId("#home")
        assertEquals(chosen, YoModel.landscapeManager.findLandscapeIdForLocationId(home!!))
    }
}
