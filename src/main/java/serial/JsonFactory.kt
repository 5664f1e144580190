package serial

import kotlinx.serialization.json.Json

/**
 * Makes a Json codec from the settings a [JsonBuilder] is given.
 */
object JsonFactory {
    fun create(configure: (JsonBuilder) -> Unit): Json = Json { configure(JsonBuilder(this)) }
}
