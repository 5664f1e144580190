package yo.lib.mp.model.landscape

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the server says about a landscape: whether it is premium (locked for the free edition) and
 * how many likes and downloads it has. Kept in the landscape's row as {"premium": .., "likesCount": ..,
 * "downloads": ..}, which is also the form the server answers in.
 */
class ServerLandscapeInfo {
    var isPremium: Boolean = false
        @JvmName("isPremiumValue") get

    var likesCount: Int = 0

    /** How many times the landscape was downloaded ("downloads", the key the view items keep too). */
    var downloads: Long = 0

    fun getDownloadsCount(): Long = downloads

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
        map["downloads"] = JsonPrimitive(downloads)
        return JsonObject(map)
    }

    fun toJsonString(): String = JsonUtils.encodeToString(toJson())

    override fun toString(): String = "ServerLandscapeInfo(premium=$isPremium, likesCount=$likesCount)"

    companion object {
        fun fromServerJson(json: JsonObject): ServerLandscapeInfo {
            val info = ServerLandscapeInfo()
            info.isPremium = JsonUtils.getBooleanOr(json, "premium", false)
            info.likesCount = JsonUtils.getIntOr(json, "likesCount", 0)
            info.downloads = JsonUtils.getLongOr(json, "downloads", 0L)
            return info
        }

        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            val json = JsonUtils.parseObjectOrNull(text) ?: return null
            return fromServerJson(json)
        }
    }
}
