/*
 * Parses one landscape entry of a showcase group from JSON, including the ids of its views.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import serial.asPrimitive

class ShowcaseLandscapeModel {
    var downloads: Long = 0

    /**
     * Landscape ID.
     */
    @JvmField
    var id: Int = 0

    /**
     * Null means the JSON had no isPremium key, which keeps "not stated" apart from an explicit
     * false.
     */
    var isPremium: Boolean? = null
    var isWithWater = false
    var name: String? = null

    var version: Int = 0
    var views: Array<String> = arrayOf()

    /**
     * A linear scan of views for an exact string match, so an empty views array always gives
     * false.
     */
    fun hasView(viewId: String): Boolean {
        return views.find { it == viewId } != null
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            // Missing numeric keys fall back to 0, the same as the field defaults.
            val id = JsonUtils.getIntOr(json, "id", 0)
            val name = JsonUtils.getString(json, "name")
            val version = JsonUtils.getIntOr(json, "version", 0)
            val isPremium: Boolean? =
                if (JsonUtils.containsKey(json, "isPremium")) JsonUtils.getBoolean(json,"isPremium", false) else null
            val downloads = JsonUtils.getLongOr(json,"downloads", 0L)
            val views = ArrayList<String>()
            JsonUtils.getArray(json,"views")?.forEach {
                // Each array element is read as a JSON primitive and its content string is kept,
                // in array order.
                views.add(it.asPrimitive().content)
            }
            val result = ShowcaseLandscapeModel()
            result.id = id
            result.name = name
            result.version = version
            result.isPremium = isPremium
            // isWithWater is read directly into the result and falls back to false.
            result.isWithWater = JsonUtils.getBoolean(json, "isWithWater", false)
            result.downloads = downloads
            result.views = views.toTypedArray()
            return result
        }

    }

}
