/*
 * Migration task that rewrites station ids of cached locations whose current-weather provider is
 * aeris. It walks every LocationCache entry, normalizes the id prefix, marks changed infos dirty
 * and applies each info that has a station, then signals the cache change, wakes the location
 * worker and marks the migration done.
 */
package app.migration

import app.host.Host
import app.location2.LocationCache
import app.location2.LocationInfo
import app.analytics.Logger
import rs.core.print
import rs.core.task.Task2
import yo.core.options.AppOptions

class FixAerisStationPrefixesTask: Task2() {
    override fun doStart() {
        Logger.e("FixAerisStationPrefixesTask.doStart()")
        val locationManager = Host.shared.model.locationManager
        LocationCache.infosByIdMap.forEach { (_, locationInfo: LocationInfo) ->
            val station = locationInfo.getStation()
            if(station!=null) {
                val providerId = locationInfo.getProviderId("current")
                print("station, id=${station.id}, location=${locationInfo.name}, provider=${providerId}")

                if("aeris"==providerId) {
                    val stationIdOld = station.id
                    var stationId = stationIdOld
                    var isModifyingId = false
                    // A leading pws: is removed first, so pws:KXYZ1 becomes KXYZ1 and then gains
                    // the prefix below, ending as PWS_KXYZ1.
                    if(stationId!=null && stationId.startsWith("pws:")) {
                        print("aeris \"pws:\" prefix stripped.")
                        stationId = stationId.substring(4)
                        isModifyingId = true
                    }
                    // Ids already starting with PWS_ or MID_ are kept; the check is case
                    // sensitive, so a lower-case pws_ id still receives the PWS_ prefix.
                    if(stationId!=null && stationId.indexOf("PWS_")!=0 && stationId.indexOf("MID_")!=0) {
                        // PWS_id
                        stationId = "PWS_$stationId"
                        print("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                        isModifyingId = true
                    }
                    if(isModifyingId) {
                        print("updating StationInfo.id with id=$stationId")
                        station.setId(stationId)
                        locationInfo.isDirty = true
                    }
                }
                locationInfo.apply()
            }
        }
        LocationCache.notifyChanged()
        locationManager.pulseWorker()
        // Marking the migration and calling done come last, so the task finishes only after every
        // cached location has been processed.
        AppOptions.markMigrated(true)
        done()
    }
}
