/*
 * Wraps the Retrofit interface RallelixApi for login and tile requests against baseUrl. It uses a
 * kotlinx JSON converter and the shared OkHttp client from ClientHolder. Both requests run with
 * execute, which blocks the calling thread. authenticate returns data from an AuthProvider when
 * one is set; otherwise it sends the credentials and parses the response body. getTile returns the
 * tile bytes, an empty array for HTTP 400, or null for other failures.
 */
package rallelix.radar

import app.json.JsonUtils
import app.net.ClientHolder
import java.nio.charset.Charset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import app.analytics.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import app.analytics.ErrorReporter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import yo.lib.mp.model.radar.AuthenticationData

class RallelixWebClient(
    baseUrl: String,
) {
    companion object {
        /**
         * Lenient decoding: unknown keys are skipped, and nulls or unknown enum values for
         * properties that have defaults take those defaults.
         */
        private fun configureJson(c: JsonBuilder) {
            c.ignoreUnknownKeys = true
            c.coerceInputValues = true
        }
    }

    private val api: RallelixApi
    private var authProvider: AuthProvider? = null

    init {
        val jsonCodec = Json { configureJson(this) }

        val contentType = "application/json".toMediaType()
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(jsonCodec.asConverterFactory(contentType))
        // ClientHolder.client must be set before construction, or checkNotNull throws
        // IllegalStateException.
        val client = checkNotNull(ClientHolder.client)
        api = client.let {
            retrofitBuilder
                .client(it)
                .build()
                .create(RallelixApi::class.java)
        }
    }

    fun authenticate(login: String, password: String): AuthenticationData? {
        // A provider set through setAuthProvider replaces the network login entirely.
        authProvider?.let {
            return it.fetchAuth()
        }
        val call = checkNotNull(api.login(login, password))
        val resp = call.execute()
        Logger.info("RallelixRetrofitWebClient", "authenticate: resp code=${resp.code()}")
        // Retrofit gives no body for non-2xx responses, so a rejected login ends here as null.
        val jsonBytes = resp.body()?.bytes() ?: return null
        val json = String(jsonBytes, Charset.forName("utf-8"))
        // A parse failure yields null, either directly or as a missing element whose exception is
        // reported first.
        val parseResult = JsonUtils.parseCatching(json) ?: return null
        val element = parseResult.element
        if (element == null) {
            parseResult.exception?.let { ErrorReporter.logException(it) }
            return null
        }
        return AuthenticationData.parseJson(element)
    }

    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, serviceId: Int, authHeaderValue: String): ByteArray? {
        val call = checkNotNull(api.getTile(z, x, y, requestTimeString, serviceId, authHeaderValue))
        Logger.info("YoRadar::RallelixWebClient", "getTile: ${call.request().url}")
        val resp = call.execute()
        val tileDescription = "x=$x, y=$y, z=$z, id=$serviceId  $requestTimeString"
        Logger.info("YoRadar::RallelixWebClient", "getTile: resp code=${resp.code()} for $tileDescription")
        val responseBody = resp.body()
        // Example outcomes: 200 with a body returns the bytes, 400 returns an empty non-null
        // array, and 401 or 500 return null.
        return if (resp.isSuccessful && responseBody != null) {
            responseBody.bytes()
        } else if (resp.code() == 400) {
            handleTileError(call.request(), resp)
        } else {
            Logger.info("YoRadar::RallelixWebClient", "getTile: error=${resp.errorBody() ?: ""}")
            null
        }
    }

    private fun handleTileError(request: Request, resp: Response<ResponseBody>): ByteArray {
        if (resp.code() == 400) {
            val errorBody = resp.errorBody()
            if (errorBody != null) {
                val errorResponse = errorBody.bytes().asString()
                if (errorResponse != null) {
                    // Only date-format rejections are reported as exceptions; every other 400 body
                    // is dropped silently.
                    if (errorResponse.contains("Invalid date format")) {
                        Logger.error("RallelixRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $errorResponse")
                        ErrorReporter.logException(IllegalArgumentException(errorResponse))
                    }
                }
            }
        }
        return byteArrayOf()
    }

    /**
     * Decodes the bytes as UTF-8 and returns null if decoding throws.
     */
    private fun ByteArray.asString(): String? {
        var text: String? = null
        try {
            text = this.decodeToString()
        } catch (_: Exception) {
        }
        return text
    }

    fun setAuthProvider(authProvider: AuthProvider?) {
        this.authProvider = authProvider
    }
}
