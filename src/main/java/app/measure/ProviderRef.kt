package app.measure

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A reference to a weather provider or station as a record writes it: {"id": "<value>"}, or
 * nothing when there is no value.
 */
class ProviderRef(val value: String?, val key: String) {

    fun writeJson(): JsonObject? {
        val v = value ?: return null
        return JsonObject(mapOf(key to JsonPrimitive(v)))
    }

    fun toJson(): JsonObject? = writeJson()

    override fun toString(): String = "$key=$value"
}
