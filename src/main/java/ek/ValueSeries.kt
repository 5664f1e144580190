package ek

import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Base of the weather readings. status is null while the reading is provided and names why it is
 * not otherwise ("notProvided" when the answer had no such reading); source names where it came
 * from. Readings are written as JSON objects under "status" and "source" plus their own keys.
 */
open class ValueSeries {
    var status: String? = null
    var source: String? = null

    fun isProvided(): Boolean = status == null

    open fun reset() {
        status = null
        source = null
    }

    open fun writeTo(map: MutableMap<String, Any?>) {
        if (status != null) map["status"] = status
        if (source != null) map["source"] = source
    }

    /** A missing object leaves the reading reset and not provided. */
    open fun readFrom(json: JsonObject?) {
        reset()
        if (json == null) {
            status = NOT_PROVIDED
            return
        }
        status = JsonUtils.getString(json, "status")
        source = JsonUtils.getString(json, "source")
    }

    fun copyFrom(p: ValueSeries) {
        status = p.status
        source = p.source
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, Any?>()
        writeTo(map)
        return toJsonObject(map)
    }

    override fun toString(): String {
        return if (status != null) "status=$status " else ""
    }

    companion object {
        const val NOT_PROVIDED = "notProvided"

        fun toJsonObject(map: Map<String, Any?>): JsonObject {
            val out = LinkedHashMap<String, JsonElement>()
            for ((k, v) in map) {
                if (v != null) out[k] = toJsonElement(v)
            }
            return JsonObject(out)
        }

        @Suppress("UNCHECKED_CAST")
        private fun toJsonElement(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> toJsonObject(v as Map<String, Any?>)
            is Iterable<*> -> JsonArray(v.map { toJsonElement(it) })
            else -> JsonPrimitive(v.toString())
        }
    }
}
