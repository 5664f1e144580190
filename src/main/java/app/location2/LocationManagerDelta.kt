package app.location2

/**
 * What changed in the location manager since its last change event; the manager marks each part
 * as it changes and sends the whole as the delta of one DeltaEvent.
 */
class LocationManagerDelta {
    var allChanged = false
    var isHomeChanged = false
    var isGeoChanged = false
    /** The location as a whole changed (the place home stands for): what readers take as [allChanged]. */
    var isLocationChanged: Boolean
        get() = allChanged
        set(value) {
            allChanged = value
        }
    var isRecentsChanged = false
    var isSelectionChanged = false
    var isWatchChanged = false

    fun markHomeChanged(value: Boolean) {
        isHomeChanged = value
    }

    fun markGeoChanged(value: Boolean) {
        isGeoChanged = value
    }

    fun markLocationChanged(value: Boolean) {
        isLocationChanged = value
    }

    fun markRecentsChanged(value: Boolean) {
        isRecentsChanged = value
    }

    fun markSelectionChanged(value: Boolean) {
        isSelectionChanged = value
    }

    fun markWatchChanged(value: Boolean) {
        isWatchChanged = value
    }

    override fun toString(): String {
        return "all=$allChanged, home=$isHomeChanged, geo=$isGeoChanged, location=$isLocationChanged, " +
                "recents=$isRecentsChanged, selection=$isSelectionChanged, watch=$isWatchChanged"
    }
}
