/*
 * Holds one ultraviolet index, read from and written to a {"value": n} object, with -1 marking no
 * reading.
 */
package app.measure

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The ultraviolet index reading, {"value": n}; -1 while the answer gave none.
 */
class UvData {
    @JvmField
    var value: Int = NONE

    fun hasValue(): Boolean = value != NONE

    /**
     * hasValue only rules out -1, while isValid rejects every negative: -3 has a value but is not
     * valid.
     */
    fun isValid(): Boolean = value >= 0

    fun readJson(json: JsonObject?) {
        clear()
        if (json == null) return
        // A missing "value" key falls back to NONE, so the reading stays absent.
        value = JsonUtils.getIntOr(json, "value", NONE)
    }

    fun writeJson(): JsonObject? {
        if (!hasValue()) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putInt(map, "value", value)
        return JsonObject(map)
    }

    fun copyFrom(p: UvData) {
        value = p.value
    }

    fun clear() {
        value = NONE
    }

    override fun toString(): String = "$value"

    companion object {
        private const val NONE = -1
    }
}
