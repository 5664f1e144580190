package yo.widget.forecast

import android.appwidget.AppWidgetManager
import androidx.core.os.bundleOf
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.widget.WidgetAdding

/** Adding a forecast widget: it shows the picked place, its temperature and the forecast's days. */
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
    }
}
