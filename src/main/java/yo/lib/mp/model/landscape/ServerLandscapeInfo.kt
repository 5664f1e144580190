package yo.lib.mp.model.landscape

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the server says about a landscape: whether it is premium (locked for the free edition) and
 * how many likes it has. Kept in the landscape's row as {"premium": .., "likesCount": ..}, which is
 * also the form the server answers in.
 */
class ServerLandscapeInfo {
    var isPremium: Boolean = false
        @JvmName("isPremiumValue") get

    var likesCount: Int = 0

    /** The same flag as [isPremium], under the name the showcase loader writes. */
    var premium: Boolean
        get() = isPremium
        @JvmName("setPremiumFlag") set(value) {
            isPremium = value
        }

    fun isPremium(): Boolean = isPremium

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["premium"] = JsonPrimitive(isPremium)
        map["likesCount"] = JsonPrimitive(likesCount)
        return JsonObject(map)
    }

    fun toJsonString(): String = JsonUtils.encodeToString(toJson())

    override fun toString(): String = "ServerLandscapeInfo(premium=$isPremium, likesCount=$likesCount)"

    companion object {
        fun fromServerJson(json: JsonObject): ServerLandscapeInfo {
            val info = ServerLandscapeInfo()
            info.isPremium = JsonUtils.getBooleanOr(json, "premium", false)
            info.likesCount = JsonUtils.getIntOr(json, "likesCount", 0)
            return info
        }

        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            val json = JsonUtils.parseObjectOrNull(text) ?: return null
            return fromServerJson(json)
        }
    }
}
