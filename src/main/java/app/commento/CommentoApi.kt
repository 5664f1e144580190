package app.commento

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The Commento endpoints CommentoWebClient calls, relative to the API base url. Each takes the
 * request as JSON text and gives the answer as text.
 */
interface CommentoApi {
    @POST("commenter/block")
    fun blockCommenter(@Body body: String): Call<String>

    @POST("commenter/unblock")
    fun unblockCommenter(@Body body: String): Call<String>

    @POST("commenter/blocked")
    fun listMelraRel(@Body body: String): Call<String>

    @POST("comment/delete")
    fun deleteComment(@Body body: String): Call<String>

    @POST("comment/new")
    fun postComment(@Body body: String): Call<String>

    @POST("comment/context")
    fun requestContext(@Body body: String): Call<String>

    @POST("commenter/self")
    fun fetchSelf(@Body body: String): Call<String>

    @POST("comment/subtree")
    fun fetchSubTreeComments(@Body body: String): Call<String>
}
