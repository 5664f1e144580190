package converter

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import retrofit2.Converter
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Retrofit's converter for bodies written and read with a kotlinx Json.
 */
object JsonConverterFactory {
    fun create(json: Json, mediaType: MediaType): Converter.Factory = json.asConverterFactory(mediaType)
}
