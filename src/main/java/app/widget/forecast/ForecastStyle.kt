package app.widget.forecast

import android.app.PendingIntent
import app.location2.LocationInfo

/**
 * Makes the PendingIntent of a forecast item (itemId) for its moment.
 */
fun interface ForecastStyle {
    fun createPendingIntent(itemId: Int, defaultAction: Boolean, info: LocationInfo?, momentMillis: Long): PendingIntent
}
