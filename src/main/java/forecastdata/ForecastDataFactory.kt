package forecastdata

import forecast2.WidgetStyle
import kotlin.math.min

/**
 * The background tint of a forecast row: the widget's line color at its alpha, and for the lower
 * (selected, deeper) shade the alpha raised by 0.15; a widget at 2 % alpha or less stays clear.
 */
object ForecastDataFactory {

    class ForecastData(
        @JvmField val color: Int,
        @JvmField val alpha: Float,
    )

    @JvmStatic
    fun create(style: WidgetStyle, lower: Boolean): ForecastData {
        var alpha = style.alpha
        if (lower && alpha > 0.02f) {
            alpha = min(1f, alpha + 0.15f)
        }
        return ForecastData(style.lineColor, alpha)
    }
}
