/*
 * Wraps kotlinx.serialization's element accessors and JsonPrimitive constructors as static methods
 * for Java callers and as extensions for Kotlin callers. The non-null casts throw
 * IllegalArgumentException on an element of another kind. asJsonObjectOrNull returns null instead,
 * and also returns null for a null element.
 */
package serial

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Casts of a parsed JSON element; each throws IllegalArgumentException when the element is of
 * another kind.
 */
object JsonElements {

    @JvmStatic
    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun asJsonObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun asObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun asJsonObjectOrNull(element: JsonElement?): JsonObject? = element as? JsonObject

    @JvmStatic
    fun toJsonArray(element: JsonElement): JsonArray = element.jsonArray

    @JvmStatic
    fun asPrimitive(element: JsonElement): JsonPrimitive = element.jsonPrimitive

    /**
     * JsonPrimitive of a null String yields JsonNull, so a null value becomes a JSON null rather
     * than a string.
     */
    @JvmStatic
    fun ofString(value: String?): JsonPrimitive = JsonPrimitive(value)
}

fun JsonElement.asObject(): JsonObject = jsonObject

fun JsonElement.asJsonObject(): JsonObject = jsonObject

fun JsonElement.asPrimitive(): JsonPrimitive = jsonPrimitive

fun Boolean.asJson(): JsonPrimitive = JsonPrimitive(this)

fun Number.asJsonNumber(): JsonPrimitive = JsonPrimitive(this)

fun ofString(value: String?): JsonPrimitive = JsonPrimitive(value)
