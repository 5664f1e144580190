/*
 * Holds the per-group flags kept on the device and converts them to and from a JSON object.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import serial.asJson
import serial.asJsonNumber

class LocalGroupModel {
    /**
     * Whether the showcase group is new.
     */
    @JvmField
    var isNew: Boolean = false
    var timestamp: Long = 0L
    @JvmField
    var isNotified = true

    fun toJson(): JsonElement {
        val map = LinkedHashMap<String, JsonElement>()
        map["isNew"] = isNew.asJson()
        map["isNotified"] = isNotified.asJson()
        // Keys are written in a fixed order: isNew, isNotified, timestamp.
        map["timestamp"] = timestamp.asJsonNumber()
        return JsonObject(map)
    }


    companion object {
        fun fromJson(json: JsonElement): LocalGroupModel {
            // The fallbacks (false, true, 0) match the field defaults, so a missing key gives the
            // same value as a new instance, and toJson followed by fromJson gives back the same
            // flags.
            val isNew = JsonUtils.getBoolean(json,"isNew", false)
            val isNotified = JsonUtils.getBoolean(json,"isNotified", true)
            val timestamp = JsonUtils.getLongOr(json,"timestamp", 0L)
            val result = LocalGroupModel()
            result.isNew = isNew
            result.isNotified = isNotified
            result.timestamp = timestamp
            return result
        }

    }
}
