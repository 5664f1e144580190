/*
 * Parses the capabilities response into a list of ImageData and looks entries up by numeric id,
 * with constants for the known ids.
 */
package yo.lib.mp.model.radar

import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class CapabilitiesData {
    var images: List<ImageData>? = null
    /**
     * Linear scan that returns the first entry with a matching id; returns null when images is
     * unset or nothing matches.
     */
    fun getImageData(id: Int): ImageData? {
        val list = images
        if (list == null) return null
        for (imageData in list) {
            if (imageData.id == id) return imageData
        }
        return null
    }

    companion object {
        const val ID_GLOBAL_PRECIP_FORECAST: Int = 1
        const val ID_EUROPE_RADAR_AND_PRECIP_FORECAST: Int = 5
        const val ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST: Int = 10
        const val ID_EASTERN_ASIA_RADAR_AND_EXTRAPOLATION: Int = 20
        const val ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST: Int = 21
        const val ID_GLOBAL_PRECIP_FORECAST_15MIN: Int = 22
        fun parseJson(json: JsonElement): CapabilitiesData? {
            // A missing "images" array makes the whole result null. Entries rejected by
            // ImageData.parseJson are skipped, so an array holding only bad entries yields an
            // empty list, not null.
            val imagesJsonArray: JsonArray = JsonUtils.getArray(json, "images") ?: return null

            val imageDataList: MutableList<ImageData> = ArrayList<ImageData>()
            for (value in imagesJsonArray) {
                val imageData: ImageData? = ImageData.parseJson(value)
                if (imageData != null) imageDataList.add(imageData)
            }

            val out = CapabilitiesData()
            out.images = imageDataList
            return out
        }
    }
}
