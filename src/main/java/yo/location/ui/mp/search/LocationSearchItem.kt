/*
 * One row of the location search list, holding an id, display text, flags and optional weather.
 */
package yo.location.ui.mp.search

import weather4.Weather
import locationmenu.AdSource

class LocationSearchItem(locationId: String) : AdSource() {
    var title: String? = null
    /**
     * Set in init from the constructor argument.
     */
    var locationId: String
    var name: String
    var enabled = false
    var visible = false
    var selected = false
    var favorite = false
    var suggestion = false
    var weatherInfo: Weather? = null

    var initialKind: LocationKind = LocationKind.NONE

    var kind: LocationKind = LocationKind.NONE

    var subtitle: String? = null
    var description: String? = null
    var address: String? = null
    /**
     * Starts empty; the row fills it as needed.
     */
    var items: MutableList<Any?> = ArrayList()
    var editable = false
    var header = false
    var loading = false

    /** A row the user may swipe away or drag (the recents). */
    var swipeable = false
    /**
     * Marks a row as pinned.
     */
    var pinned = false

    init {
        this.locationId = locationId
        name = ""
    }

    val id: String
        get() = locationId

    /** The "use current location" row stands for home. */
    val isHome: Boolean
        get() = kind == LocationKind.GEO_LOCATION

    /**
     * The ad label is the same string resolveId gives, so a GEO_LOCATION row reports "#home".
     */
    override fun getLabel(): String = resolveId()

    fun resolveId(): String {
        // A GEO_LOCATION row yields "#home"; every other kind yields its locationId.
        return if (isHome) "#home" else locationId
    }

    override fun toString(): kotlin.String {
        // A debug text with the id, name and favorite and suggestion flags.
        return "$locationId, $name, isFav=$favorite, isSug=$suggestion"
    }

    enum class LocationKind {
        NONE, TARGET, GEO_LOCATION, FAVORITE, AIRPORT, DRAG_HANDLE, RECENT;
    }
}
