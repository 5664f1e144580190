package rallelix.radar

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The radar server's calls: the login that hands out the access token (the path and parameters
 * RadarServer.buildAuthUrl builds) and one precipitation tile of a layer at a time.
 */
interface RallelixApi {

    @POST("authorize/token")
    fun login(@Query("user") user: String, @Query("password") password: String): Call<ResponseBody>?

    @GET("api/v1/tiles/{z}/{x}/{y}")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Query("time") time: String,
        @Query("layer") layerId: Int,
        @Header("Authorization") authHeaderValue: String
    ): Call<ResponseBody>?
}
