/*
 * Rewrites landscape ids that satisfy a predicate, first in every cached location and then in the
 * geo-location, and finally notifies the location cache and pulses the location manager's worker.
 */
package app.landscape.fix

import app.analytics.Analytics2
import app.location2.LocationCache
import rs.core.p
import yo.lib.mp.model.YoModel

class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        Analytics2.checkThread()
        val cache = LocationCache.infosByIdMap
        for ((_, location) in cache) {
            val landscapeId = location.landscapeId
            // Locations without a landscape id are skipped without consulting the predicate.
            if (landscapeId == null || !condition(landscapeId)) continue
            val newLandscapeId = replace(landscapeId) as String
            p(TAG, "replace: location landscapeId $landscapeId with $newLandscapeId")
            location.setLandscapeId(newLandscapeId)
            // Each location is applied inside the loop, so an exception partway leaves earlier
            // locations already rewritten.
            location.apply()
        }

        val locationManager = YoModel.locationManager
        val geoLocation = locationManager.geoLocation
        val landscapeId = geoLocation.landscape
        if (landscapeId != null && condition(landscapeId)) {
            val newLandscapeId = replace(landscapeId) as String
            p(TAG, "replace: geolocation landscapeId $landscapeId with $newLandscapeId")
            geoLocation.landscape = newLandscapeId
            geoLocation.flushDelta()
        }

        // Notification and the worker pulse run even when no id matched.
        LocationCache.notifyChanged()
        locationManager.pulseWorker()
    }

    companion object {
        private const val TAG = "LandscapeIdReplacer"
    }
}
