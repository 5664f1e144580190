package googleauth

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import yo.comments.google.api.model.TokenResponse

/**
 * Google's OAuth token endpoint: exchanges a sign-in's server auth code for tokens.
 */
interface GoogleAuthApi {
    @POST("token")
    fun postToken(@HeaderMap headers: Map<String, String>, @Body body: String): Call<TokenResponse>
}
