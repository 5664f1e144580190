/*
 * Describes a rectangular latitude/longitude area with a zoom range. parseJson reads each field
 * from a JSON object by key and copies it onto a new instance.
 */
package yo.lib.mp.model.radar

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class Extent {
    @JvmField
    var minLat: Double = 0.0
    @JvmField
    var maxLat: Double = 0.0
    @JvmField
    var minLon: Double = 0.0
    @JvmField
    var maxLon: Double = 0.0
    @JvmField
    var minZoom: Int = 0
    @JvmField
    var maxZoom: Int = 0

    companion object {
        fun parseJson(json: JsonElement): Extent {
            val minLat = JsonUtils.getDouble(json, "minLat")
            val maxLat = JsonUtils.getDouble(json, "maxLat")
            val minLon = JsonUtils.getDouble(json, "minLon")
            val maxLon = JsonUtils.getDouble(json, "maxLon")
            // Missing zoom keys fall back to 0, which is also the fields' starting value. The four
            // bounds have no fallback given here.
            val minZoom = JsonUtils.getIntOr(json, "minZoom", 0)
            val maxZoom = JsonUtils.getIntOr(json, "maxZoom", 0)
            val e = Extent()
            e.minLat = minLat
            e.maxLat = maxLat
            e.minLon = minLon
            e.maxLon = maxLon
            e.minZoom = minZoom
            e.maxZoom = maxZoom
            return e
        }
    }
}
