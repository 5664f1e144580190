package app.location3

/**
 * Describes what changed while editing a location.
 */
class LocationEditState {
    /** Id of the location. */
    var id: String = ""

    /** True when the home location changed. */
    var homeChanged: Boolean = false

    /** True when the location was renamed. */
    var renamed: Boolean = false

    /** Format the fields as text. */
    override fun toString(): String {
        // Example output: id=abc, homeChanged=true, renamed=false.
        return "id=$id, homeChanged=$homeChanged, renamed=$renamed"
    }
}
