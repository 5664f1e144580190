/*
 * Builds an image entry from JSON by combining a title with nested TimesData and Extent objects.
 * It returns null rather than a partly filled instance.
 */
package yo.lib.mp.model.radar

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class ImageData {
    @JvmField
    var id: Int = 0
    lateinit var title: String
    lateinit var times: TimesData
    lateinit var extent: Extent

    companion object {
        fun parseJson(json: JsonElement): ImageData? {
            val id = JsonUtils.getIntOr(json, "id", 0)
            // A missing or unparsable title, times or extent rejects the whole entry, while a
            // missing id simply becomes 0.
            val title = JsonUtils.getString(json, "title") ?: return null
            val times = JsonUtils.getByPath(json, "times")?.let(TimesData::parseJson) ?: return null
            val extent = JsonUtils.getByPath(json, "extent")?.let(Extent::parseJson) ?: return null
            return ImageData().also {
                it.id = id
                it.title = title
                it.times = times
                it.extent = extent
            }
        }
    }
}
