package ek

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Base of the weather readings. status is null while the reading is provided and names why it is
 * not otherwise ("notProvided" when the answer had no such reading); source names where it came
 * from. Readings are written as JSON objects under "status" and "source" plus their own keys.
 */
open class ValueSeries {
    var status: String? = null
    var source: String? = null

    open fun isProvided(): Boolean = status == null

    fun isPresent(): Boolean = isProvided()

    /** The name callers read the status under: null while the reading is provided. */
    val error: String?
        get() = status

    open fun reset() {
        status = null
        source = null
    }

    open fun writeTo(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "status", status)
        JsonUtils.putString(map, "source", source)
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
        val map = LinkedHashMap<String, JsonElement>()
        writeTo(map)
        return JsonObject(map)
    }

    override fun toString(): String {
        return if (status != null) "status=$status " else ""
    }

    companion object {
        const val NOT_PROVIDED = "notProvided"
    }
}
