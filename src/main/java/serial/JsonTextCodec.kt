package serial

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object JsonTextCodec {

    /**
     * The JSON element the text holds; throws SerializationException when it is no JSON.
     */
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)
}
