package yo.widget.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.AppStart
import yo.app.R
import yo.widget.WidgetAdding

/**
 * Adding a big clock widget: its location line names the picked place, not its id; a tap in the
 * middle of its refresh button, as the home screen shows it, asks the server for the place's
 * weather anew; the button covers none of the widget's lines of text.
 */
class ClockWidgetConfigurationActivityTest : WidgetAdding() {
    @Test
    fun anAddedClockWidgetNamesThePickedPlace() {
        val texts = add(ClockWidgetProvider::class.java, ClockWidgetConfigurationActivity::class.java)
        assertFalse(texts.toString(), texts.any { it.contains("2222222") })

        // some seconds later (ForecastLoadTask meets a refresh within 5 s of the last download with that download)
        // the home screen shows the widget and the user taps the middle of its refresh button
        Thread.sleep(5000)
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val widget = shadowOf(manager).getViewFor(manager.getAppWidgetIds(ComponentName(app, ClockWidgetProvider::class.java)).single())
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        home.setContentView(widget)
        shadowOf(Looper.getMainLooper()).idle()
        val button = widget.findViewById<View>(R.id.btn_refresh)
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        fun box(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        for (text in listOf(R.id.clock, R.id.date, R.id.location_name_below).map { widget.findViewById<TextView>(it) }) {
            assertFalse("the button covers \"${text.text}\"", Rect.intersects(box(button), box(text)))
        }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + button.width / 2f, at[1] + button.height / 2f, 0))
        }
        fun refreshed() = server.requests.any { it.contains("request=current") && it.contains("force_update=true") && it.contains("gn:2222222") }
        AppStart.runMainLooper(10000) { refreshed() }
        assertTrue(server.requests.toString(), refreshed())
    }
}
