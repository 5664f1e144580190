/*
 * Holds a label and text pair for a location id: setLocationId sets hasLocationId from nullness
 * and fills label and text only for a non-null id, leaving them untouched otherwise.
 */
package app.location.ui

import app.locale.LocaleManager
import app.location2.GeoIdUtils

class LocationField {
    lateinit var label: String
    lateinit var text: String
    var hasLocationId: Boolean = false
        private set

    fun setLocationId(locationId: String?) {
        hasLocationId = locationId != null
        if (locationId == null) {
            return
        }
        label = LocaleManager.getString("Location ID")
        text = GeoIdUtils.requireStrippedId(locationId)
    }
}
