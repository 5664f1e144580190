/*
 * Parses one showcase group from server JSON, including its landscape list.
 */
package yo.lib.mp.model.landscape.showcase

import collections.ListUtils
import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class ServerGroupModel {
    /**
     * Group ID.
     */
    var id: Long = 0

    var isPremium = false

    @JvmField
    var name: String = ""

    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = ListUtils.empty()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // A missing id becomes -1, unlike the field default of 0.
            val id = JsonUtils.getLongOr(json, "id", -1)
            val isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            val name = JsonUtils.getStringOr(json, "name", "")
            val landscapes: List<ShowcaseLandscapeModel> = ArrayList<ShowcaseLandscapeModel>().apply {
                // When the landscapes array is absent, the list stays empty; otherwise each
                // element becomes a ShowcaseLandscapeModel, in array order.
                JsonUtils.getArray(json, "landscapes")?.forEach {
                    add(ShowcaseLandscapeModel.fromJson(it))
                }
            }
            val result = ServerGroupModel()
            result.id = id
            result.isPremium = isPremium
            result.name = name
            result.landscapes = landscapes
            return result
        }
    }
}
