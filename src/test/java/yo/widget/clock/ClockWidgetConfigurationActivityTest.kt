package yo.widget.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.AppStart
import yo.app.R
import yo.widget.WidgetAdding
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

/**
 * Adding a big clock widget: its location line names the picked place, not its id; a tap in the
 * middle of its refresh button, as the home screen shows it, asks the server for the place's
 * weather anew; the button covers none of the widget's lines of text. Beside it the mini, nano and inspector
 * widgets, placed with the launcher's size list in the system theme, show their texts once however often they
 * are updated.
 */
class ClockWidgetConfigurationActivityTest : WidgetAdding() {
    @Test
    fun anAddedClockWidgetNamesThePickedPlace() {
        val texts = add(ClockWidgetProvider::class.java, ClockWidgetConfigurationActivity::class.java, sized(300, 150))
        assertFalse(texts.toString(), texts.any { it.contains("2222222") })

        // the mini, nano and inspector widgets beside it, all four in the system theme (the default on SDK 35)
        val others = listOf(
            Triple(MiniWidgetProvider::class.java, MiniWidgetConfigurationActivity::class.java, sized(110, 68)),
            Triple(NanoWidgetProvider::class.java, NanoWidgetConfigurationActivity::class.java, sized(58, 68)),
            Triple(InspectorWidgetProvider::class.java, InspectorWidgetConfigurationActivity::class.java, sized(250, 145)),
        )
        others.forEachIndexed { i, (provider, configuration, options) -> add(provider, configuration, options, id = 46 + i) }
        // the home screen keeps the widgets' views and applies each update onto them; the launcher's periodic update
        // comes twice more, and each widget shows the place and its temperature once
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(false)
        val providers = listOf(ClockWidgetProvider::class.java) + others.map { it.first }
        repeat(2) {
            providers.forEachIndexed { i, provider ->
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(45 + i)))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        val shown = providers.withIndex().associate { (i, provider) -> provider.simpleName to texts(45 + i)!! }
        val counts = shown.mapValues { (_, texts) -> listOf(texts.count { it == "Quillon Harbour" }, texts.count { it == "70°" }) }
        assertEquals(shown.toString(), shown.mapValues { listOf(1, 1) }, counts)

        // some seconds later (ForecastLoadTask meets a refresh within 5 s of the last download with that download)
        // the home screen shows the widget and the user taps the middle of its refresh button
        Thread.sleep(5000)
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

    /** The options a launcher gives a widget it places at [width] x [height] dp, with its size list. */
    private fun sized(width: Int, height: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width.toFloat(), height.toFloat())))
    }
}
