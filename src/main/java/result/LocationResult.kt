package result

/**
 * What the location properties screen hands back when it closes: the location's id, whether the
 * location (home) changed and whether it was renamed.
 */
class LocationResult {
    var locationId: String? = null
    var locationChanged = false
    var locationRenamed = false

    // The names the properties view model sets.

    var homeChanged: Boolean
        get() = locationChanged
        set(value) {
            locationChanged = value
        }

    var nameChanged: Boolean
        get() = locationRenamed
        set(value) {
            locationRenamed = value
        }

    override fun toString(): String {
        return "locationId=$locationId, locationChanged=$locationChanged, locationRenamed=$locationRenamed"
    }
}
