/*
 * Rewrites migrated landscape ids in every cached location info and in the geolocation, then
 * notifies the location manager once if anything changed.
 */
package app.landscape.category

import app.location2.LocationCache
import rs.core.print
import app.analytics.Analytics2
import yo.lib.mp.model.YoModel

object LandscapeReferenceUpdater {
    /***
     * Replaces migrated landscape ids in the location infos and in the geolocation
     *
     *
     * @param migratedIdMap map of old landscapeIds to new landscapeIds
     */
    fun updateLandscapeReferences2(migratedIdMap: Map<String, String>) {
        var referenceChanged = false
        print("updateLandscapeReferences()")
        Analytics2.checkThread()
        // Each location whose landscapeId is a key of the map gets the new id and is saved with
        // apply.
        for (locationId in LocationCache.ids) {
            val info = LocationCache.getInfo(locationId)
            val landscapeId = info.landscapeId
            if (!migratedIdMap.containsKey(landscapeId)) continue
            info.landscapeId = migratedIdMap[landscapeId]
            print("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=$locationId")
            info.apply()
            referenceChanged = true
        }
        val locationManager = YoModel.locationManager
        val geoLocation = locationManager.geoLocation
        val landscapeId = geoLocation.landscape
        // For example, with map {a→b}, one location on "a" and geolocation on "c", the location is
        // updated, the geolocation is left alone and the notification still fires; if neither
        // changes, the method returns before notifying.
        if (migratedIdMap.containsKey(landscapeId)) {
            val migratedId = migratedIdMap[landscapeId]
            geoLocation.landscape = migratedId
            print("updateLandscapeReferences: updating landscapeId=$landscapeId in geolocation")
            geoLocation.flushDelta()
        }
        else if (!referenceChanged) return
        locationManager.notifyLocationChanged()
        locationManager.pulseWorker()
    }
}
