package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// JsonUtils' readers and writers in extension form: the element or map they work on is the
// receiver.

fun JsonElement?.getObject(path: String): JsonObject? = JsonUtils.getObject(this, path)

fun JsonElement?.getArray(name: String): JsonArray? = JsonUtils.getArray(this, name)

fun JsonElement?.getString(name: String): String? = JsonUtils.getString(this, name)

fun JsonElement?.getStringOr(name: String, default: String): String = JsonUtils.getStringOr(this, name, default)

fun JsonElement?.getIntOr(name: String, default: Int): Int = JsonUtils.getIntOr(this, name, default)

fun JsonElement?.getFloat(name: String): Float = JsonUtils.getFloat(this, name)

fun JsonElement?.getBoolean(name: String, default: Boolean = false): Boolean = JsonUtils.getBoolean(this, name, default)

fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonUtils.putString(this, key, value)

fun MutableMap<String, JsonElement>.putArray(key: String, arr: JsonArray?) = JsonUtils.putArray(this, key, arr)

fun MutableMap<String, JsonElement>.putObject(key: String, obj: JsonObject?) = JsonUtils.putObject(this, key, obj)

fun MutableMap<String, JsonElement>.putLong(key: String, value: Long) = JsonUtils.putLong(this, key, value)

/**
 * The key is removed when the value equals the default, so only non-default values are stored.
 */
fun MutableMap<String, JsonElement>.putBooleanOrRemove(key: String, value: Boolean, default: Boolean) =
    JsonUtils.putBooleanIfDiffers(this, key, value, default)

fun String?.parseCatching(): JsonUtils.ParseResult? = JsonUtils.parseCatching(this)
