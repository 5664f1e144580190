/*
 * Holds a list of available time strings and an index that marks the current one, both parsed from
 * JSON. getCurrent resolves that index to a string.
 */
package yo.lib.mp.model.radar

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class TimesData {
    lateinit var updated: String
    @JvmField
    var current: Int = -1
    lateinit var available: List<String>

    fun getCurrent(): String? {
        val size = available.size
        // Any index outside the list, including the default -1, yields null. For example, current
        // 2 with three entries returns the third entry, and current 3 returns null.
        return if (current in 0 until size) available[current] else null
    }

    companion object {
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonUtils.getString(json, "updated") ?: return null
            val index = JsonUtils.getIntOr(json, "current", -1)
            val availableArray = JsonUtils.getArray(json, "available") ?: return null
            // Each array element must be a JSON primitive, because jsonPrimitive throws for an
            // object or array.
            val available = availableArray.map { it.jsonPrimitive.content }
            return TimesData().also {
                it.updated = updated
                it.current = index
                it.available = available
            }
        }
    }
}
