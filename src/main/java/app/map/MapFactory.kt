package app.map

import android.app.Activity
import map.core.MapController

/**
 * Makes the map controller of the platform's map service for an activity.
 */
interface MapFactory {
    fun createMapController(activity: Activity): MapController
}
