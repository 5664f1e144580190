package yo.location.ui.mp.search

/**
 * The location picked on the search screen ("#home" for home) and whether its info is already in
 * the location cache (false for a suggestion whose info is still to be loaded).
 */
class LocationSearchResult(private val locationId: String?, private val resolved: Boolean) {
    fun getLocationId(): String? = locationId

    fun isResolved(): Boolean = resolved
}
