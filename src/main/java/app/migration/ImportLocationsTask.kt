/*
 * Migration task that copies locations from a legacy JSON document into the location table. doNeed
 * checks that the locations.location array exists, then doRun builds one parcel per entry with a
 * usable server id, each holding the normalized id and the entry's full JSON text, and inserts all
 * parcels in one transaction.
 */
package app.migration

import app.database.LocationQueries
import app.json.JsonUtils
import app.location2.GeoIdUtils
import app.location2.LocationRepository
import kotlinx.serialization.json.JsonObject
import rs.core.task.ScopedTask
import serial.JsonElements
import storage.DatabaseHolder
import runtime.Clock

internal class ImportLocationsTask(private val json: JsonObject?): ScopedTask(Clock.defaultScope()) {

    /**
     * Returns false when the JSON is null or lacks locations or its location array, so the task is
     * skipped instead of running with no data.
     */
    override fun doNeed(): Boolean {
        if(json==null) return false
        val locations = JsonUtils.getObject(json,"locations") ?: return false
        val locationArray = JsonUtils.getArray(locations, "location")
            ?: return false
        return true
    }

    override fun doRun() {
        importLocations()
    }
    private fun importLocations() {
        val locations = JsonUtils.getObject(json,"locations") ?: return
        val locationArray = JsonUtils.getArray(locations, "location")
            ?: return

        val locationParcels = ArrayList<LocationRepository.LocationInfoParcel>()
        var i = 0
        val N = locationArray.size
        while(i<N) {
            val info = JsonElements.asObject(locationArray[i])
            val server = JsonUtils.getObject(info, "server")
            val locationIdOrNull = GeoIdUtils.normalizeIdOrNull(JsonUtils.getString(server, "id"))

            // Entries whose server id normalizes to null are dropped without error.
            if (locationIdOrNull != null) {
                val strToSave = JsonUtils.encodeOrNullLiteral(info)
                locationParcels.add(
                    LocationRepository.LocationInfoParcel(
                        locationIdOrNull, strToSave
                    )
                )
            }
            i++
        }
        val queries = DatabaseHolder.database.locationQueries()
        // All inserts run inside one transaction, so the rows are written together instead of with
        // one commit per location.
        queries.transaction {
            insertLocations(locationParcels, queries)
        }
    }

    private fun insertLocations(
        locationParcels: ArrayList<LocationRepository.LocationInfoParcel>,
        queries: LocationQueries
    ) {
        var i = 0
        val N = locationParcels.size
        while (i < N) {
            val parcel = locationParcels[i]
            queries.insertLocation(parcel.id, parcel.json)
            i++
        }
    }
}
