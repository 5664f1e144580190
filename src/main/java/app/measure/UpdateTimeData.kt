/*
 * Holds one GMT time in milliseconds, read from and written to a {"value": ...} JSON object, with
 * 0 meaning no time at all.
 */
package app.measure

import app.json.JsonUtils
import app.time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * When the weather was observed or issued, {"value": "2024-03-07T12:30:00"} in GMT; 0 while the
 * answer gave none.
 */
class UpdateTimeData {
    /** GMT milliseconds. */
    var value: Long = 0L

    /**
     * time, gmt and timeMillis each return value unchanged; they are only other names for it.
     */
    val time: Long
        get() = value

    val gmt: Long
        get() = value

    val timeMillis: Long
        get() = value

    fun hasValue(): Boolean = value != 0L

    fun readJson(json: JsonObject?) {
        // Clearing first means a null object leaves the time at 0 rather than keeping the earlier
        // one.
        clear()
        if (json == null) return
        value = TimeUtils.parseDateTime(JsonUtils.getString(json, "value"))
    }

    fun load(json: JsonObject?) {
        readJson(json)
    }

    fun writeJson(): JsonObject? {
        // A zero time writes no object, so reading that null back gives 0 again.
        if (!hasValue()) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "value", TimeUtils.formatDateTime(value))
        return JsonObject(map)
    }

    fun toJson(): JsonObject? = writeJson()

    fun copyFrom(p: UpdateTimeData) {
        value = p.value
    }

    fun clear() {
        value = 0L
    }

    override fun toString(): String = TimeUtils.formatDateTime(value) ?: "none"
}
