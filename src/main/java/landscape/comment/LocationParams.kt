/*
 * Holds display flags for a location and works out the location itself on first request.
 * getLocation reads a lazy delegate, so resolveLocation runs once and its result sticks. Set
 * resolvedLocationId before the first getLocation call, because later changes are ignored. Without
 * that id, the location manager's selected location is resolved and looked up in LocationCache. A
 * server redirect id replaces the result with the cached location for that alias.
 */
package landscape.comment

import app.location2.LocationCache
import app.location2.LocationInfo
import app.analytics.ErrorReporter
import yo.lib.mp.model.YoModel

class LocationParams {
    fun getLocation(): LocationInfo {
        return locationLazy.value
    }

    @JvmField
    var showClouds: Boolean = false
    @JvmField
    var showRain: Boolean = false
    @JvmField
    var showWind: Boolean = false
    @JvmField
    var isMetric: Boolean = false
    @JvmField
    var animate: Boolean = false
    @JvmField
    var showLabels: Boolean = false
    var displayName: String? = null
    @JvmField
    var locationId: String? = null
    @JvmField
    var resolvedLocationId: String? = null
    @JvmField
    var sourceUrl: String? = null
    @JvmField
    var isLoaded: Boolean = false
    @JvmField
    var comment: LandscapeComment? = null

    private val locationLazy = lazy { resolveLocation() }
    private fun resolveLocation(): LocationInfo {
        ErrorReporter.debug("this.resolvedLocationId", resolvedLocationId)
        val resolvedId = this.resolvedLocationId
        val locationInfo = if (resolvedId == null) {
            val model = YoModel
            val selectedLocationId = model.locationManager.selectedLocationId
            val resolvedLocationId = model.locationManager.resolveId(selectedLocationId)
            ErrorReporter.debug("selectedLocationId", selectedLocationId)
            ErrorReporter.debug("resolvedLocationId", resolvedLocationId)
            LocationCache.getById(resolvedLocationId)
        } else {
            LocationCache.getById(resolvedId)
        }
        // The exception escapes getLocation, and Kotlin's lazy retries the initializer on the next
        // access rather than caching the failure.
        if (locationInfo == null) {
            error("LocationInfo is null")
        }
        val redirectId = locationInfo.requireServer().redirectId()
        if (redirectId != null) {
            return LocationCache.getByAlias(redirectId)
        }
        return locationInfo
    }

    /**
     * Only the resolved location id and the metric flag are compared, so differing showRain or
     * animate values still count as equal; both sides may resolve their location here.
     */
    fun differsFrom(params: LocationParams) = this.getLocation().id != params.getLocation().id || this.isMetric != params.isMetric

    companion object
}
