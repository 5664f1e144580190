package yo.tv

import android.view.View
import androidx.leanback.widget.VerticalGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication

/**
 * The TV app's main screen: once Host is ready it lays TvFragment into its root, with the
 * navigation over the landscape listing the app's locations, home first; left while it starts (its
 * GL surface not yet made), it is destroyed without a throw.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class TvActivityTest {
    @Test
    fun theMainScreenShowsItsNavigation() {
        AppStart.makeProviders()
        val start = Robolectric.buildActivity(TvActivity::class.java).setup()
        val activity = start.get()
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment? }
        // Stops as soon as the fragment has its view: the next layout pass reaches the GL surface.
        AppStart.runMainLooper(20000) { fragment()?.view != null }
        val root = fragment()!!.getTvRoot()
        assertTrue(root.navigation.isAdded)

        root.open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_navigation).visibility)
        val list = activity.findViewById<VerticalGridView>(R.id.location_list)
        assertTrue(list.adapter!!.itemCount > 0)
        start.pause().stop().destroy()
    }
}
