package weather3

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The "link" object of a weather answer (where the provider's own page for the reading is), kept
 * as the answer gave it and written back unchanged.
 */
class WeatherLink {
    private var json: JsonObject? = null

    fun load(json: JsonObject?) {
        this.json = json
    }

    /** The provider page's address, the answer's "url" field; null when it gives none. */
    @get:JvmName("urlValue")
    val url: String?
        get() = (json?.get("url") as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun getUrl(): String? = url

    fun toJson(): JsonObject = json ?: JsonObject(emptyMap())

    override fun toString(): String = "WeatherLink($json)"
}
