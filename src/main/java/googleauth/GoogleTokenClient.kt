/*
 * Exchanges an OAuth authorization code for a token at Google's OAuth2 token endpoint through
 * Retrofit. The init block builds the API once, using a JSON converter that is lenient and ignores
 * unknown keys. requestToken sends a form-encoded body synchronously on the calling thread. It
 * returns the parsed TokenResponse, or null on a non-2xx reply after logging any error body.
 */
package googleauth

import app.analytics.Logger
import app.net.ClientHolder
import converter.JsonConverterFactory
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.google.api.model.TokenResponse

class GoogleTokenClient {

    private val api: GoogleAuthApi

    init {
        val json: Json = Json { configureJson(this) }
        val type: MediaType = "application/json".toMediaType()
        // Retrofit uses the first converter that accepts a type, so the scalars converter must
        // come first to send the String body as plain text rather than as JSON.
        api = Retrofit.Builder()
            .client(ClientHolder.client).baseUrl("https://oauth2.googleapis.com/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(JsonConverterFactory.create(json, type))
            .build()
            .create(GoogleAuthApi::class.java)
    }

    private fun configureJson(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
        json.isLenient = true
    }

    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        // Each value is URL-encoded as UTF-8 so that characters such as & or = cannot break the
        // form fields, and redirect_uri is sent with an empty value.
        var body = "code=" + URLEncoder.encode(code, "UTF-8")
        body += "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
        body += "&redirect_uri="
        body += "&grant_type=authorization_code"
        body += "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")

        val headers =
            mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "Accept" to "application/json"
            )
        // execute() blocks until the reply arrives, and network failures throw IOException, which
        // this method does not catch.
        val response = api.postToken(headers, body).execute()
        Logger.log(TAG, "token: reponse code=" + response.code())
        // isSuccessful means a status code in 200..299.
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.log(TAG, "token: error " + errorBody.string())
            }
            return null
        }
        return response.body()
    }

    companion object {
        private val TAG = "GoogleWebClient"
    }
}
