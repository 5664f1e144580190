package app.widget.forecast

import android.app.PendingIntent
import app.location2.LocationInfo

/**
 * Makes the PendingIntent that opens a forecast item's location at its moment.
 */
fun interface ForecastModel {
    fun createPendingIntent(itemId: Int, defaultAction: Boolean, info: LocationInfo, momentMillis: Long): PendingIntent
}
