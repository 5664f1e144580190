/*
 * Shows the widget picker sheet in a themed activity, lays out its list so that its rows exist,
 * taps the preview of the third row and checks that the listener gets exactly one item, for the
 * forecast widget and its configuration activity, and that the sheet has left the fragment
 * manager.
 */
package widget3

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import yo.app.R
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider

/** The widget picker sheet lists the six widget kinds; a tap on a preview closes it and hands over that kind. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetPickerDialogTest {
    @Before
    fun setUp() {
        // The controller wraps the main looper, so the work it posts runs when the test idles that
        // looper; it is registered for the test thread and also as the main thread's controller.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
    }

    @Test
    fun aTappedPreviewClosesTheSheetAndNamesItsWidget() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() creates the views; Material components need a
        // MaterialComponents theme to inflate.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val activity = controller.setup().get()
        val picked = mutableListOf<WidgetItem>()
        val dialog = WidgetPickerDialog().apply { listener = { picked.add(it) } }
        dialog.show(activity.supportFragmentManager, "widgets")
        // Idling runs the pending fragment transaction, so the sheet's view exists afterwards.
        shadowOf(Looper.getMainLooper()).idle()

        val list = dialog.requireView().findViewById<RecyclerView>(R.id.list)
        // A RecyclerView that is not measured and laid out binds no holders, and
        // findViewHolderForAdapterPosition would return null; the 8000 px height leaves room for
        // all six rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        assertEquals(6, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.preview).performClick()
        // Runs the click's dismissal and the listener call posted to the looper.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ForecastWidgetProvider::class.java, picked.single().providerClass)
        assertEquals(ForecastWidgetConfigurationActivity::class.java, picked.single().activityClass)
        assertNull(activity.supportFragmentManager.findFragmentByTag("widgets"))
    }
}
