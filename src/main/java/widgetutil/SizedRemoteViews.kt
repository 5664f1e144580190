package widgetutil

import android.util.SizeF
import android.widget.RemoteViews

/**
 * One RemoteViews holding a layout per widget size (API 31); the launcher shows the one that
 * fits the size it gives the widget.
 */
object SizedRemoteViews {
    @JvmStatic
    fun create(views: Map<SizeF, RemoteViews>): RemoteViews = RemoteViews(views)
}
