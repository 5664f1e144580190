package app.widget.forecast

import android.widget.RemoteViews

/**
 * The widget that holds a forecast view: binds its own buttons (refresh, configuration) into the
 * views of the forecast's header or extra cell.
 */
interface ForecastWidgetHost {
    fun applyToRemoteViews(remoteViews: RemoteViews)
}
