/*
 * Records, for one location id, flags for which parts of its data to load, plus a list of
 * landscape items. toString lists only the flags that are set, then each item as
 * shortId/version=N/name on its own line.
 */
package app.location2

import app.location2.WeatherLocation
class LocationLoadOptions constructor(val id: String) {

    var server: Boolean = false

    var landscape: Boolean = false
    var stationInfo: Boolean = false

    var loadAll: Boolean = false
    val landscapeItems: MutableList<WeatherLocation.Landscape> = ArrayList()

    override fun toString(): String {
        var s = "id=" + id
        if (loadAll) s = s + ", all"
        if (server) s = s + ", server"
        if (landscape) s = s + ", landscape"
        if (stationInfo) s = s + ", stationInfo"
        if (landscapeItems.size != 0) {
            s = s + ", landscapeItems...\n"
            for (item in landscapeItems) {
                val shortId = item.shortId
                val version = item.version
                val name = item.name
                val t = shortId + "/version=" + version + "/" + name
                s = s + t + "\n"
            }
        }
        return s
    }
}
