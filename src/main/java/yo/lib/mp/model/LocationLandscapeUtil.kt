package yo.lib.mp.model

import app.location2.LocationCache
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscapes a location lists (its entry's landscapes, by short id) against their infos: a
 * landscape the location load marked new and not yet notified is one to tell the user about.
 */
object LocationLandscapeUtil {

    /** The short ids of the location's landscapes that are new and not notified yet. */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        val result = ArrayList<String>()
        for (shortId in findLandscapeIds(locationId)) {
            val info = LandscapeInfoCollection.getOrNull(LandscapeServer.resolveFenneRenId(shortId)) ?: continue
            if (info.isNew() && !info.isNotified()) {
                result.add(shortId)
            }
        }
        return result.toTypedArray()
    }

    /** Marks every landscape of the location notified. */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        for (shortId in findLandscapeIds(locationId)) {
            val info = LandscapeInfoCollection.getOrNull(LandscapeServer.resolveFenneRenId(shortId)) ?: continue
            if (info.isNotified()) continue
            info.setNotified(true)
            info.apply()
        }
    }

    private fun findLandscapeIds(locationId: String?): List<String> {
        val id = YoModel.locationManager.resolveId(locationId) ?: return emptyList()
        val info = LocationCache.findInfo(id) ?: return emptyList()
        val landscapes = info.requireServer().landscapes ?: return emptyList()
        return landscapes.map { it.shortId }
    }
}
