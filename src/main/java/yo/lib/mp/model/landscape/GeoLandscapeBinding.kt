/*
 * Converts between a location's landscape assignment and one of three binding mode ids, on the
 * main thread only. read gives location for an explicit per-location landscape and
 * everywhereButAssigned otherwise, and the geo location's override flag turns either one into
 * everywhere. write does the reverse: it stores the landscape on the location or the geo location,
 * applies the location edit, and notifies the location manager.
 */
package yo.lib.mp.model.landscape

import app.location2.LocationCache
import runtime.Clock
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

object GeoLandscapeBinding {
    const val ID_LOCATION = "location"
    const val ID_EVERYWHERE_BUT_ASSIGNED = "everywhereButAssigned"
    const val ID_EVERYWHERE = "everywhere"

    /**
     * Returns the binding mode id for the given location.
     */
    fun read(locationId: String): String {
        Clock.mainThread().checkThread()
        val manager = YoModel.locationManager
        val id = manager.resolveLocationId(locationId)
        val info = LocationCache.editable(id)
        var controlId: String
        val assignedLandscapeId = LandscapeManager.findLandscapeId(info)
        // A "#global" landscape id counts as having no assignment of its own.
        controlId = if (assignedLandscapeId != null && assignedLandscapeId != "#global") {
            ID_LOCATION
        } else {
            ID_EVERYWHERE_BUT_ASSIGNED
        }
        val geoLandscapeIsGlobal = manager.geoLocation.isLandscapeOverridesLocation
        if (geoLandscapeIsGlobal) {
            controlId = ID_EVERYWHERE
        }
        return controlId
    }

    fun write(locationId: String, landscapeId: String, mode: String?) {
        Clock.mainThread().checkThread()
        val manager = YoModel.locationManager
        val resolvedLocationId = manager.resolveLocationId(locationId)
        val info = LocationCache.editable(resolvedLocationId)
        val geoInfo = manager.geoLocation
        if (mode == ID_EVERYWHERE_BUT_ASSIGNED) {
            info.landscapeId = "#global"
            geoInfo.landscape = landscapeId
            geoInfo.isLandscapeOverridesLocation = false
        } else if (mode == ID_EVERYWHERE) {
            info.landscapeId = "#global"
            geoInfo.landscape = landscapeId
            geoInfo.isLandscapeOverridesLocation = true
        } else {
            info.landscapeId = landscapeId
            geoInfo.isLandscapeOverridesLocation = false
        }
        info.apply()
        manager.notifyLocationChanged()
        manager.pulseWorker()
    }
}
