/*
 * Wraps kotlinx.serialization's JSON tree with lenient parsing, typed getters and put helpers for
 * a MutableMap that later becomes a JsonObject. Getters fall back to a default, null or NaN when
 * the element is JsonNull or the key is missing, null or in the wrong primitive form. Writers drop
 * a key when the value is null, NaN or equal to a default, so the matching getter with the same
 * default restores it. toMap and putNewObject give mutable maps to fill, and encodeToString turns
 * an object back into text.
 */
package app.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A stateless singleton whose three Json configurations are shared, read-only, by every call.
 */
object JsonUtils {
    /**
     * Returns the object itself, so code that takes an instance reaches the same singleton.
     */
    val instance: JsonUtils
        get() = this

    /**
     * Used only by encodeOrNullLiteral below.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Used by encodeToString; allowSpecialFloatingPointValues lets a NaN or Infinity number
     * primitive be written rather than rejected.
     */
    private val jsonDefaults = Json { encodeDefaults = true; allowSpecialFloatingPointValues = true }

    /**
     * Backs every parse in this object; lenient mode also accepts input such as unquoted keys and
     * strings.
     */
    private val jsonLenient = Json { isLenient = true }

    /**
     * Throws on malformed text and also when the text parses to an array or primitive, since
     * jsonObject requires an object.
     */
    @JvmStatic
    fun parseObject(raw: String): JsonObject = parseElement(raw).jsonObject

    /**
     * Only a null input yields null; bad text still throws as in parseObject.
     */
    @JvmStatic
    fun parseObjectOrNull(raw: String?): JsonObject? = raw?.let(::parseObject)

    /**
     * Null input and parse errors yield null; the parsed element must still be an object for
     * jsonObject to accept it.
     */
    @JvmStatic
    fun parseObjectSafe(raw: String?): JsonObject? {
        val element = parseCatching(raw)?.element ?: return null
        return element.jsonObject
    }

    @JvmStatic
    fun parseCatching(raw: String?): ParseResult? {
        if (raw == null) return null
        return try {
            ParseResult(element = parseElement(raw))
        } catch (se: SerializationException) {
            ParseResult(exception = se)
        } catch (ise: IllegalStateException) {
            ParseResult(exception = ise)
        } catch (e: Exception) {
            ParseResult(exception = e)
        }
    }

    /**
     * Same flow as parseObjectSafe: null or unparsable text gives null, and the parsed element
     * must be an array.
     */
    @JvmStatic
    fun parseArray(raw: String?): JsonArray? {
        val element = parseCatching(raw)?.element ?: return null
        return element.jsonArray
    }

    @JvmStatic
    fun parseElement(raw: String): JsonElement = jsonLenient.parseToJsonElement(raw)

    /**
     * Takes any JsonElement, but jsonObject makes it require an object, so an array argument
     * throws.
     */
    @JvmStatic
    fun encodeToString(json: JsonElement): String =
        jsonDefaults.encodeToString(JsonElement.serializer(), json.jsonObject)

    @JvmStatic
    fun encodeOrNull(json: JsonElement?): String? = json?.let { encodeToString(it) }

    /**
     * Null removes the key instead of storing JsonNull, so getString later sees a missing key and
     * returns null.
     */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(value)
        }
    }

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    /**
     * A value equal to its default is removed, so a getter given the same default restores it. For
     * example, value false with default false removes the key, and getBooleanOr(element, key,
     * false) then returns false.
     */
    @JvmStatic
    fun putBooleanIfDiffers(
        map: MutableMap<String, JsonElement>,
        key: String,
        value: Boolean,
        default: Boolean
    ) {
        if (value == default) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(value)
        }
    }

    /**
     * This and the next three overloads all delegate unchanged to putBooleanIfDiffers.
     */
    @JvmStatic
    fun putBooleanOr(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        putBooleanIfDiffers(map, key, value, default)

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        putBooleanIfDiffers(map, key, value, default)

    @JvmStatic
    fun putBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        putBooleanIfDiffers(map, key, value, default)

    @JvmStatic
    fun putBooleanOrRemove(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        putBooleanIfDiffers(map, key, value, default)

    /**
     * Always stores, with no default check; compare putIntIfDiffers.
     */
    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putIntIfDiffers(
        map: MutableMap<String, JsonElement>,
        key: String,
        value: Int,
        default: Int
    ) {
        // Like the other IfDiffers and OrRemove helpers, an existing key is removed when the value
        // equals the default.
        if (value != default) {
            map[key] = JsonPrimitive(value)
        } else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // JSON has no NaN: an unset value is left out, and the readers take a missing one as NaN.
        if (value.isNaN()) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putLongOrRemove(
        map: MutableMap<String, JsonElement>,
        key: String,
        value: Long,
        default: Long
    ) {
        if (value != default) {
            map[key] = JsonPrimitive(value)
        } else {
            map.remove(key)
        }
    }

    /**
     * The value is stored as a quoted string, so 1.5f becomes "1.5"; floatOrNull parses the
     * content whether quoted or not, so getFloat still reads it back.
     */
    @JvmStatic
    fun putFloatOrRemove(
        map: MutableMap<String, JsonElement>,
        key: String,
        value: Float,
        default: Float = Float.NaN
    ) {
        if (value == default) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(value.toString())
        }
    }

    @JvmStatic
    fun putDoubleOrRemove(map: MutableMap<String, JsonElement>, key: String, value: Float) =
        putDoubleOrRemove(map, key, value.toString().toDouble())

    /**
     * NaN removes the key, matching getDouble, which returns NaN for a missing key; other values
     * are stored as strings like the float writer above.
     */
    @JvmStatic
    fun putDoubleOrRemove(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        if (value.isNaN()) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(value.toString())
        }
    }

    /**
     * Unlike the other writers, null is stored as an explicit JsonNull, so containsKey reports the
     * key as present while getBooleanOrNull returns its default.
     */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) {
        if (value == null) {
            map[key] = JsonNull
        } else {
            map[key] = JsonPrimitive(value)
        }
    }

    /**
     * Null removes the key, as in putString; putObject below keeps the same rule.
     */
    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, arr: JsonArray?) {
        if (arr == null) {
            map.remove(key)
        } else {
            map[key] = arr
        }
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, obj: JsonObject?) {
        if (obj == null) {
            map.remove(key)
        } else {
            map[key] = obj
        }
    }

    /**
     * Puts an empty object under key, replacing any earlier value, and returns the map it wraps
     * for the caller to fill.
     */
    fun putNewObject(
        parent: MutableMap<String, JsonElement>,
        key: String
    ): MutableMap<String, JsonElement> {
        val nested = LinkedHashMap<String, JsonElement>()
        parent[key] = JsonObject(nested)
        return nested
    }

    /**
     * A JsonNull at the path reads as null and a missing step also gives null, but a value that is
     * present and not an object throws from jsonObject.
     */
    @JvmStatic
    fun getObject(element: JsonElement?, path: String): JsonObject? {
        val found = getByPath(element, path)
        return if (found is JsonNull) null else found?.jsonObject
    }

    /**
     * Unlike getObject, the name is a single key with no path splitting; a non-array value throws.
     */
    @JvmStatic
    fun getArray(element: JsonElement?, name: String): JsonArray? =
        element?.jsonObject?.get(name)?.jsonArray

    /**
     * A missing key or a JSON null value gives null; an object or array value throws from
     * jsonPrimitive.
     */
    @JvmStatic
    fun getString(element: JsonElement?, name: String): String? =
        element?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull

    /**
     * A JsonNull element, a missing key and a null value all fall back to default.
     */
    @JvmStatic
    fun getStringOr(element: JsonElement?, name: String, default: String): String =
        if (element is JsonNull) default
        else element?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull ?: default

    /**
     * booleanOrNull reads only the content true or false, so a value such as "yes" or 1 also falls
     * back to default.
     */
    @JvmStatic
    fun getBooleanOrNull(element: JsonElement?, name: String, default: Boolean? = null): Boolean? =
        if (element is JsonNull) default
        else element?.jsonObject?.get(name)?.jsonPrimitive?.booleanOrNull ?: default

    /**
     * checkNotNull cannot fail here, because getBooleanOrNull returns the non-null default
     * whenever nothing usable is found.
     */
    @JvmStatic
    fun getBooleanOr(element: JsonElement?, name: String, default: Boolean = false): Boolean =
        checkNotNull(getBooleanOrNull(element, name, default))

    @JvmStatic
    fun getBoolean(element: JsonElement?, name: String, default: Boolean = false): Boolean =
        getBooleanOr(element, name, default)

    @JvmStatic
    fun getInt(element: JsonElement?, name: String, default: Int): Int = getIntOr(element, name, default)

    @JvmStatic
    fun getLong(element: JsonElement?, name: String, default: Long): Long = getLongOr(element, name, default)

    /**
     * A missing key or a non-numeric value yields NaN, the same value the float and double writers
     * drop by removing the key.
     */
    @JvmStatic
    fun getDouble(element: JsonElement?, name: String): Double =
        element?.jsonObject?.get(name)?.jsonPrimitive?.doubleOrNull ?: Double.NaN

    @JvmStatic
    fun getFloat(element: JsonElement?, name: String): Float =
        element?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull ?: Float.NaN

    @JvmStatic
    fun getFloatOr(element: JsonElement?, name: String, default: Float): Float =
        element?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull ?: default

    /**
     * intOrNull rejects fractions and values outside Int range, so "3.5" or 3000000000 returns
     * default.
     */
    @JvmStatic
    fun getIntOr(element: JsonElement?, name: String, default: Int): Int =
        if (element is JsonNull) default
        else element?.jsonObject?.get(name)?.jsonPrimitive?.intOrNull ?: default

    @JvmStatic
    fun getLongOr(element: JsonElement?, name: String, default: Long): Long =
        if (element is JsonNull) default
        else element?.jsonObject?.get(name)?.jsonPrimitive?.longOrNull ?: default

    /**
     * A JsonNull element counts as having no keys; any other non-object element throws.
     */
    @JvmStatic
    fun containsKey(element: JsonElement?, key: String): Boolean =
        element != null && element !is JsonNull && element.jsonObject.containsKey(key)

    /**
     * Null gives false; a non-object element throws from jsonObject.
     */
    fun isNotEmpty(element: JsonElement?): Boolean =
        element != null && element.jsonObject.isNotEmpty()

    /**
     * Copies into a LinkedHashMap to keep key order, giving a mutable map for the put helpers;
     * null gives a new empty map.
     */
    fun toMap(element: JsonObject?): MutableMap<String, JsonElement> = element?.toMap(
        destination = LinkedHashMap()
    ) ?: mutableMapOf()

    // Resolves a slash-separated path through nested objects.
    fun getByPath(element: JsonElement?, path: String): JsonElement? {
        // Splits at the first slash and recurses through getObject, which calls back here. For
        // "a/b/c", "a" is resolved to an object and "b/c" is looked up inside it, until one
        // segment is left; a missing step passes null down and ends as null.
        val slash = path.indexOf('/')
        if (slash != -1) {
            val head = path.substring(0, slash)
            val rest = path.substring(slash + 1)
            return getObject(getObject(element, head), rest)
        }
        // Reached only with a slash-free path; an element that is not an object throws here.
        if (element == null) return null
        return element.jsonObject[path]
    }

    /**
     * Null becomes the JSON literal text null rather than a Kotlin null; unlike encodeToString,
     * any element kind is accepted.
     */
    @JvmStatic
    fun encodeOrNullLiteral(element: JsonElement?): String = element?.let {
        json.encodeToString(JsonElement.serializer(), it)
    } ?: "null"

    // The same in extension form, for callers that import them from here (named apart on the JVM,
    // where the receiver is the first parameter).

    @JvmName("getObjectExt")
    fun JsonElement?.getObject(path: String): JsonObject? = getObject(this, path)

    @JvmName("getArrayExt")
    fun JsonElement?.getArray(name: String): JsonArray? = getArray(this, name)

    @JvmName("getStringExt")
    fun JsonElement?.getString(name: String): String? = getString(this, name)

    @JvmName("getFloatExt")
    fun JsonElement?.getFloat(name: String): Float = getFloat(this, name)

    @JvmName("getIntOrExt")
    fun JsonElement?.getIntOr(name: String, default: Int): Int = getIntOr(this, name, default)

    @JvmName("getByPathExt")
    fun JsonElement?.getByPath(path: String): JsonElement? = getByPath(this, path)

    /**
     * The map extensions keep the rules of the functions they call, so putString with null still
     * removes the key.
     */
    @JvmName("putStringExt")
    fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = putString(this, key, value)

    @JvmName("putIntExt")
    fun MutableMap<String, JsonElement>.putInt(key: String, value: Int) = putInt(this, key, value)

    @JvmName("putArrayExt")
    fun MutableMap<String, JsonElement>.putArray(key: String, arr: JsonArray?) = putArray(this, key, arr)

    @JvmName("putObjectExt")
    fun MutableMap<String, JsonElement>.putObject(key: String, obj: JsonObject?) = putObject(this, key, obj)

    /**
     * parseCatching fills exactly one of the two fields.
     */
    class ParseResult(val element: JsonElement? = null, val exception: Exception? = null)
}
