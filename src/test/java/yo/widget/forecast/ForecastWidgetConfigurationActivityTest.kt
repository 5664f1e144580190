package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.children
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.widget.WidgetAdding

/**
 * Adding a forecast widget: it shows the picked place, its temperature and the forecast's days; laid out at its
 * size, its hourly cells are as wide as the controller counts them and stand apart.
 */
class ForecastWidgetConfigurationActivityTest : WidgetAdding() {
    @Test
    fun anAddedForecastWidgetShowsThePickedPlaceAndItsDays() {
        // placed at the provider's minimum size, 304 x 153 dp
        val size = bundleOf(
            AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 304, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH to 304,
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT to 153, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 153,
        )
        val days = { texts: List<String> -> texts.contains("Today") && texts.count { it == "59°" } >= 3 }
        val texts = add(ForecastWidgetProvider::class.java, ForecastWidgetConfigurationActivity::class.java, size, days)
        assertTrue(texts.toString(), days(texts))

        // laid out at 608 x 306 px (xhdpi), where the controller's settings count narrow time cells
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val widget = shadowOf(manager).getViewFor(manager.getAppWidgetIds(ComponentName(app, ForecastWidgetProvider::class.java)).single())
        widget.measure(MeasureSpec.makeMeasureSpec(608, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(306, MeasureSpec.EXACTLY))
        widget.layout(0, 0, 608, 306)
        val cells = widget.findViewById<ViewGroup>(R.id.time_row).children.filter { it.findViewById<View>(R.id.time) != null }.toList()
        val width = app.resources.getDimensionPixelSize(R.dimen.forecast_widget_narrow_view_time_cell_width)
        assertTrue("$width px: ${cells.map { it.left to it.right }}",
            cells.isNotEmpty() && cells.all { it.width == width } && cells.zipWithNext().all { (a, b) -> a.right <= b.left })
    }
}
