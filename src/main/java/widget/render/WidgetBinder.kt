/*
 * Writes widget styling into RemoteViews: background shape, alpha and tint from the widget
 * settings, a weather icon from the moment model, and the tint and dimming of the configuration
 * and refresh buttons. bind and bindRefreshing both delegate to bindWeather. Every method only
 * changes the RemoteViews passed in; the caller must still push them to the widget.
 */
package widget.render

import android.view.View
import android.widget.RemoteViews
import app.moment.MomentModel
import app.weather2.WeatherIconPicker
import app.weather2.WeatherState
import pelbevik.IconResources
import widget2.RemoteViewUtils
import yo.app.R
import yo.widget.WidgetInfos

object WidgetBinder {
    private val colorResolver = WeatherIconPicker()

    @JvmStatic
    fun bindBackground(remoteViews: RemoteViews, viewId: Int, widgetInfos: WidgetInfos, dimmed: Boolean) {
        // Clears any solid background color, so only the drawable chosen next shows, tinted below.
        remoteViews.setInt(viewId, "setBackgroundColor", 0)
        remoteViews.setImageViewResource(
            viewId,
            if (widgetInfos.roundedCorners) {
                R.drawable.small_widget_background
            } else {
                R.drawable.small_widget_square_background
            },
        )
        var backgroundAlpha = widgetInfos.getBackgroundAlpha()
        var backgroundColor = widgetInfos.backgroundColor
        // Dimmed mode overrides the settings with a fixed color at 0.8 alpha.
        if (dimmed) {
            backgroundColor = -15630671
            backgroundAlpha = 0.8f
        }
        // Alpha in 0..1 is scaled to 0..255, so 0.8 gives 204.
        RemoteViewUtils.setViewImageAlpha(remoteViews, viewId, (backgroundAlpha * 255).toInt())
        // The color is forced opaque here, because transparency comes only from the image alpha
        // set above.
        RemoteViewUtils.setViewColorFilter(
            remoteViews,
            viewId,
            backgroundColor or 0xff000000.toInt(),
        )
    }

    @JvmStatic
    fun bindWeatherIcon(
        remoteViews: RemoteViews,
        viewId: Int,
        iconSetId: String,
        momentModel: MomentModel,
    ) {
        val weather = momentModel.momentWeather
        // The icon is hidden when there is no data or when the alerts flag is set; INVISIBLE keeps
        // its layout space.
        val visibility = if (weather.hasData && !weather.hasAlertsFlag()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        remoteViews.setViewVisibility(viewId, visibility)
        if (visibility != View.VISIBLE) {
            return
        }
        val night = momentModel.isNight()
        val iconCode = getWeatherColor(weather, night)
        // -1 from the picker means there is no icon to show.
        if (iconCode == -1) {
            remoteViews.setViewVisibility(viewId, View.INVISIBLE)
            return
        }
        // The icon code is an offset from the base id; for example, code 3 gives base id + 3.
        IconResources.setIcon(
            remoteViews,
            viewId,
            iconSetId,
            IconResources.getBaseIconId() + iconCode,
        )
    }

    @JvmStatic
    fun bindRefreshing(remoteViews: RemoteViews, widgetInfos: WidgetInfos, dimmed: Boolean) = bindWeather(remoteViews, widgetInfos, dimmed)

    @JvmStatic
    fun bind(remoteViews: RemoteViews, widgetInfos: WidgetInfos, dimmed: Boolean) = bindWeather(remoteViews, widgetInfos, dimmed)

    @JvmStatic
    fun bindWeather(remoteViews: RemoteViews, widgetInfos: WidgetInfos, dimmed: Boolean) {
        val textColor = widgetInfos.textColor
        // The device theme keeps the default button colors, so the tint is applied only for other
        // themes.
        if (widgetInfos.theme != WidgetInfos.Theme.THEME_DEVICE) {
            RemoteViewUtils.setViewColorFilter(remoteViews, R.id.iv_configuration, textColor)
            RemoteViewUtils.setViewColorFilter(remoteViews, R.id.iv_refresh, textColor)
        }
        // Dimmed makes the refresh icon 51/255, about 20% opaque.
        val iconAlpha = if (dimmed) 51 else 255
        RemoteViewUtils.setViewImageAlpha(remoteViews, R.id.iv_refresh, iconAlpha)
    }

    /**
     * Returns the picker's icon code for the weather and time of day, with -1 passed through when
     * there is none.
     */
    fun getWeatherColor(weather: WeatherState, night: Boolean): Int {
        val rawColor = colorResolver.iconCodeForDisplay(weather, night)
        return if (rawColor == -1) {
            -1
        } else {
            rawColor
        }
    }
}
