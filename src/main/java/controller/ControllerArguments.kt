package controller

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The arguments a screen controller starts with or hands back when it finishes: plain values
 * (strings, numbers, booleans) by key, copied from and back into an Android Bundle.
 */
class ControllerArguments(map: Map<String, Any?> = emptyMap()) {

    private val map: MutableMap<String, Any?> = LinkedHashMap(map)

    /** The values by key (what a Bundle is made from). */
    val values: Map<String, Any?>
        get() = map

    fun hasArgument(key: String): Boolean = map.containsKey(key)

    fun getArgument(key: String): Any? = map[key]

    operator fun get(key: String): Any? = map[key]

    operator fun set(key: String, value: Any?) {
        map[key] = value
    }

    fun put(key: String, value: Any?) {
        map[key] = value
    }

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value
    }

    fun putAll(other: ControllerArguments) {
        map.putAll(other.map)
    }

    fun getString(key: String): String? = map[key] as? String

    fun getStringOrNull(key: String): String? = getString(key)

    fun requireString(key: String): String = checkNotNull(getString(key)) { "argument $key missing" }

    fun getBoolean(key: String, default: Boolean = false): Boolean = map[key] as? Boolean ?: default

    fun getDouble(key: String, default: Double = Double.NaN): Double =
        (map[key] as? Number)?.toDouble() ?: default

    /**
     * The value as JSON: an element as it was put, or JSON text parsed.
     */
    fun getJson(key: String): JsonElement {
        val value = map[key]
        if (value is JsonElement) return value
        return Json.parseToJsonElement(requireString(key))
    }

    fun asMap(): Map<String, Any?> = map

    fun toMap(): Map<String, Any?> = LinkedHashMap(map)

    override fun toString(): String = "ControllerArguments$map"
}
