/*
 * Builds an activity whose content is a row of source views under ViewIds' ids, then checks
 * SourceInfoBinder.bindSource on it. A provider with a URL shows its name and the link's site, and
 * hides the logo; a null provider hides both the name and the link. A third test fades a plain
 * view out with AnimationHelper and samples its animation at 0 and 1000 ms. It checks that the
 * view ends fully transparent and invisible and emits only onHidden. setUp registers a main-looper
 * thread controller for the test thread before each test.
 */
package app.ui3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.AnimationHelper
import app.weather.alert.AlertReport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

/**
 * The source row under the weather alerts: provider name, logo and the link's site; and the fade out
 * of a view (AnimationHelper).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SourceInfoBinderTest {
    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    /**
     * The row holds label, logo, name and link views under their ViewIds ids; setContentView makes
     * them findable through the activity.
     */
    private fun activityWithSourceRow(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val row = LinearLayout(activity)
        row.id = ViewIds.sourceSection
        row.addView(TextView(activity).apply { id = ViewIds.sourceLabel })
        row.addView(ImageView(activity).apply { id = ViewIds.sourceLogo })
        row.addView(TextView(activity).apply { id = ViewIds.sourceName })
        row.addView(TextView(activity).apply { id = ViewIds.sourceLink })
        activity.setContentView(row)
        return activity
    }

    @Test
    fun providerWithUrlShowsNameAndSiteWithoutLogo() {
        val activity = activityWithSourceRow()
        SourceInfoBinder.bindSource(activity, AlertReport.ReportProvider("nws", "National Weather Service", "https://www.weather.gov/alerts"))

        assertEquals("National Weather Service", activity.findViewById<TextView>(ViewIds.sourceName).text.toString())
        val link = activity.findViewById<TextView>(ViewIds.sourceLink)
        assertEquals(View.VISIBLE, link.visibility)
        assertEquals("weather.gov", link.text.toString())
        assertEquals(View.GONE, activity.findViewById<ImageView>(ViewIds.sourceLogo).visibility)
    }

    @Test
    fun noProviderHidesNameAndLink() {
        val activity = activityWithSourceRow()
        SourceInfoBinder.bindSource(activity, null)

        assertEquals(View.GONE, activity.findViewById<TextView>(ViewIds.sourceName).visibility)
        assertEquals(View.GONE, activity.findViewById<TextView>(ViewIds.sourceLink).visibility)
    }

    @Test
    fun fadeOutEndsTransparentHiddenAndEmitsOnHidden() {
        val view = View(Robolectric.buildActivity(Activity::class.java).setup().get())
        val helper = AnimationHelper(view)
        val events = ArrayList<String>()
        helper.onShown.listen { events.add("shown") }
        helper.onHidden.listen { events.add("hidden") }
        helper.fadeOut()
        val end = Transformation()
        // The first sample at time 0 starts the animation. The sample at 1000 ms is taken as past
        // the fade's end, so the final state is applied and the end is reported.
        view.animation.getTransformation(0, Transformation())
        view.animation.getTransformation(1000, end)

        assertEquals(0f, end.alpha, 0f)
        assertEquals(View.INVISIBLE, view.visibility)
        assertEquals(listOf("hidden"), events)
    }
}
