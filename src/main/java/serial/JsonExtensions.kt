package serial

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Conversions between plain values and JSON elements.

fun Boolean.asJson(): JsonElement = JsonPrimitive(this)

fun Number.asJsonNumber(): JsonElement = JsonPrimitive(this)

/** Throws IllegalArgumentException when the element is not a primitive. */
fun JsonElement.asPrimitive(): JsonPrimitive = jsonPrimitive

/** Throws IllegalArgumentException when the element is not an object. */
fun JsonElement.asObject(): JsonObject = jsonObject

fun JsonElement.asJsonObject(): JsonObject = jsonObject
