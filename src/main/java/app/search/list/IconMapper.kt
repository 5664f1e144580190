/*
 * Picks the drawable that a location search row shows for a location kind.
 */
package app.search.list

import yo.app.R
import yo.location.ui.mp.search.LocationSearchItem.LocationKind

/**
 * The icon a location search row shows for its kind of location (0: none).
 */
object IconMapper {
    /**
     * The when covers every enum constant with no else branch, so adding a kind does not compile
     * until it is mapped. NONE gives 0, which is no drawable id.
     */
    fun iconResource(kind: LocationKind): Int {
        return when (kind) {
            LocationKind.TARGET -> R.drawable.location_kind_target
            LocationKind.GEO_LOCATION -> R.drawable.location_kind_geo_location
            LocationKind.FAVORITE -> R.drawable.location_kind_favorite
            LocationKind.AIRPORT -> R.drawable.location_kind_airport
            LocationKind.DRAG_HANDLE -> R.drawable.location_kind_drag_handle
            LocationKind.RECENT -> R.drawable.location_kind_recent
            LocationKind.NONE -> 0
        }
    }
}
