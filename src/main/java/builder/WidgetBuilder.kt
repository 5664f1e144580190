package builder

import android.view.View
import android.widget.RemoteViews
import forecast2.CellBuilder
import yo.app.R

/**
 * The extended small clock widget: its layout with the clock's views and, when the layout has
 * room for it, the forecast's views below, on a background shape tinted with lineColor at alpha
 * (the device theme leaves the tint to the system).
 */
class WidgetBuilder : CellBuilder() {
    var lineColor = 0
    private var clockViews: CellBuilder? = null
    private var forecastViews: CellBuilder? = null

    fun setClockViews(views: CellBuilder?) {
        clockViews = views
    }

    fun setForecastViews(views: CellBuilder?) {
        forecastViews = views
    }

    fun build(): RemoteViews = buildRemoteViews()

    override fun buildRemoteViews(): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        if (backgroundRes != 0) {
            views.setImageViewResource(R.id.widget_background, backgroundRes)
        }
        if (!deviceTheme) {
            views.setInt(R.id.widget_background, "setColorFilter", -0x1000000 or lineColor)
        }
        views.setInt(R.id.widget_background, "setImageAlpha", Math.round(alpha * 255))
        views.removeAllViews(R.id.clock_container)
        val clock = clockViews
        if (clock != null) {
            views.addView(R.id.clock_container, clock.buildRemoteViews())
        }
        val forecast = forecastViews
        views.removeAllViews(R.id.forecast_container)
        if (forecast != null) {
            views.addView(R.id.forecast_container, forecast.buildRemoteViews())
        }
        views.setViewVisibility(R.id.forecast_container, if (forecast != null) View.VISIBLE else View.GONE)
        return views
    }
}
