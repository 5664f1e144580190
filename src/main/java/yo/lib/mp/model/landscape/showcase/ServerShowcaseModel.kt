/*
 * Parses the server's showcase payload into a version timestamp, a total count and the group list,
 * and can index the groups by id.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class ServerShowcaseModel {
    /**
     * Server version timestamp
     */
    var versionTimestamp: String? = null

    var totalGroupCount: Int = 0

    /**
     * Set only by fromJson; calling groupMap on an instance built any other way throws
     * UninitializedPropertyAccessException.
     */
    lateinit var groups: List<ServerGroupModel>

    fun groupMap(): Map<Long, ServerGroupModel> {
        val result = HashMap<Long, ServerGroupModel>()
        // Ids that repeat keep the group that comes last: groups with ids 3, 5, 3 give two
        // entries, and key 3 maps to the third group.
        for (group in groups) {
            result[group.id] = group
        }
        return result
    }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonUtils.getString(json, "versionTimestamp")
            val totalGroupCount = JsonUtils.getIntOr(json, "totalGroupCount", 0)
            val groups: MutableList<ServerGroupModel> = ArrayList<ServerGroupModel>()
            // A missing groups array leaves the list empty.
            JsonUtils.getArray(json, "groups")?.forEach {
                groups.add(ServerGroupModel.fromJson(it))
            }
            val result = ServerShowcaseModel()
            result.versionTimestamp = versionTimestamp
            result.totalGroupCount = totalGroupCount
            result.groups = groups
            return result
        }

    }

}
