/*
 * Wraps the Commento REST API in blocking calls. Each public method fills a request model, encodes
 * it with JsonUtils, sends it through the Retrofit service in `api` with a synchronous execute(),
 * and logs the HTTP status. It then decodes the reply into a response model. Every method returns
 * null for a non-2xx status, an empty body or a SerializationException while parsing. Network
 * IOExceptions from execute() and other runtime exceptions are not caught and reach the caller.
 * Because the calls block, callers have to stay off the main thread on Android.
 */
package app.commento

import app.comment.model.ApiResult
import app.comment.model.MelraRelResponse
import app.comment.model.CommentDraft
import app.comment.model.CommentHexBody
import app.comment.model.CommentStateResponse
import app.comment.model.CommentTokenBody
import app.comment.model.CommentsResponse
import app.comment.model.CommenterBody
import app.comment.model.CommenterResponse
import app.comment.model.CommenterTokenBody
import app.comment.model.CommenterTokenInfo
import app.comment.model.MessageResult
import app.comment.model.NewCommentRequest
import app.comment.model.RootParentResponse
import app.comment.model.StatusResult
import app.comment.model.ParentRequestBody
import app.json.JsonUtils
import app.locale.LocaleManager
import app.log.CommentLogger
import app.net.ClientHolder
import converter.JsonConverterFactory
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import serial.JsonBuilder
import serial.JsonFactory
import server.ServerConfig
import app.model.StoreConfig

class CommentoWebClient {

    /**
     * The Retrofit service is built once, when the client is constructed. The domain from
     * StoreConfig is therefore read only then, and later domain changes need a new
     * CommentoWebClient. The base URL is the same string CommentoUrls builds, and it ends in "/",
     * which Retrofit requires of a base URL.
     */
    private val api: CommentoApi = run {
        val config = JsonFactory.create { configureJson(it) }
        // Retrofit tries converter factories in the order they were added. The scalars converter
        // therefore handles String-typed bodies, which the methods below read back as String,
        // before the JSON converter is consulted.
        val retrofit = Retrofit.Builder()
            .client(ClientHolder.client)
            .baseUrl(
                ServerConfig.protocol + "commento." + StoreConfig.getDomain() + "/api/"
            )
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(
                JsonConverterFactory.create(config, JSON_MEDIA_TYPE)
            )
            .build()
            .create(CommentoApi::class.java)
        retrofit
    }

    /**
     * Sends a CommentDraft carrying the caller's token plus the commenter and comment hex ids, and
     * decodes the reply as an ApiResult.
     */
    fun blockCommenter(
        token: String,
        commenterHex: String,
        commentHex: String
    ): ApiResult? {
        val draft = CommentDraft()
        draft.commenterToken = token
        draft.commenterHex = commenterHex
        draft.commentHex = commentHex
        val body = JsonUtils.encodeOrNullLiteral(draft.toJson())
        // execute() runs the HTTP call on the calling thread and throws IOException on connection
        // failure. That exception is not caught here.
        val response = api.blockCommenter(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "blockCommenter: response code=" + response.code()
        )
        // isSuccessful() means a status from 200 to 299. errorBody().string() reads and consumes
        // the error body, so it can be logged only once.
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "blockCommenter: error " + errorBody.string()
                )
            }
            return null
        }
        // The `return null` inside the try returns from the whole method, not just from the try
        // expression. This gives a second null path, for an empty body, next to the HTTP-failure
        // and parse-failure paths.
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            // The cast assumes the top-level JSON element is an object. If it is an array or a
            // primitive, a ClassCastException propagates, because only SerializationException is
            // caught.
            ApiResult.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "deleteComment: error parsing response"
            )
            null
        }
    }

    /**
     * Sends only the commenter token and decodes the reply as a MelraRelResponse. Failure handling
     * is the same as in blockCommenter.
     */
    fun listMelraRel(token: String): MelraRelResponse? {
        val request = CommenterTokenBody()
        request.commenterToken = token
        val body = JsonUtils.encodeOrNullLiteral(request.toJson())
        val response = api.listMelraRel(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "melraRel: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "melraRel: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            MelraRelResponse.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "deleteComment: error parsing response"
            )
            null
        }
    }

    /**
     * Sends the token and comment hex, encoded through toJsonObject() rather than toJson(), and
     * decodes a StatusResult. It returns null on any HTTP or parse failure.
     */
    fun deleteComment(token: String, commentHex: String): StatusResult? {
        val request = CommentTokenBody()
        request.commenterToken = token
        request.commentHex = commentHex
        val body = JsonUtils.encodeOrNullLiteral(request.toJsonObject())
        val response = api.deleteComment(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "deleteComment: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "deleteComment: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            StatusResult.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "deleteComment: error parsing response"
            )
            null
        }
    }

    /**
     * Posts markdown text under `path` as a reply to parentCommentHex, tagged with the device's
     * language code, and decodes the resulting CommentStateResponse.
     */
    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String
    ): CommentStateResponse? {
        val request = NewCommentRequest()
        val localeName = LocaleManager.getLocaleName()
        // If LocaleManager has no locale name, checkNotNull throws IllegalStateException before
        // any request is sent.
        checkNotNull(localeName)
        request.lang = LocaleManager.toLanguageCode(localeName)
        request.commenterToken = token
        request.path = path
        request.markdown = comment
        request.parentHex = parentCommentHex
        val body = JsonUtils.encodeOrNullLiteral(request.toJson())
        val response = api.postComment(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "self: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "self: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            CommentStateResponse.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "postComment: error parsing response"
            )
            null
        }
    }

    /**
     * This is the only call without a commenter token: it sends just the comment hex and decodes a
     * RootParentResponse.
     */
    fun requestContext(commentHex: String): RootParentResponse? {
        val request = CommentHexBody()
        request.commentHex = commentHex
        val body = JsonUtils.encodeOrNullLiteral(request.toJsonObject())
        val response = api.requestContext(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "requestContext: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "requestContext: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            RootParentResponse.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "requestContext: error parsing response"
            )
            null
        }
    }

    /**
     * Wraps the token in a CommenterTokenInfo and decodes the reply as a CommenterResponse. It
     * returns null on any failure.
     */
    fun fetchSelf(token: String): CommenterResponse? {
        val body = JsonUtils.encodeOrNullLiteral(CommenterTokenInfo(token).toJson())
        val response = api.fetchSelf(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "self: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "self: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            CommenterResponse.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "self: error parsing response"
            )
            null
        }
    }

    /**
     * Requests the comments below parentHex on the page at `path`, for the given token, and
     * decodes a CommentsResponse.
     */
    fun fetchSubTreeComments(
        token: String,
        path: String,
        parentHex: String
    ): CommentsResponse? {
        val request = ParentRequestBody()
        request.commenterToken = token
        request.path = path
        request.parentHex = parentHex
        val body = JsonUtils.encodeOrNullLiteral(request.toJson())
        val response = api.fetchSubTreeComments(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "subTreeCommentList: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "subTreeCommentList: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            CommentsResponse.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "subTreeCommentList: error parsing response"
            )
            null
        }
    }

    /**
     * Sends the token and target commenter hex and decodes a MessageResult. The HTTP and parse
     * failure paths match the other methods.
     */
    fun unblockCommenter(
        token: String,
        commenterHex: String
    ): MessageResult? {
        val request = CommenterBody()
        request.commenterToken = token
        request.commenterHex = commenterHex
        val body = JsonUtils.encodeOrNullLiteral(request.toJsonObject())
        val response = api.unblockCommenter(
            body = body
        ).execute()
        val logger = CommentLogger
        logger.logInfo(
            "CommentoWebClient",
            "unblockCommenter: response code=" + response.code()
        )
        if (!response.isSuccessful()) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                logger.logInfo(
                    "CommentoWebClient",
                    "unblockCommenter: error " + errorBody.string()
                )
            }
            return null
        }
        return try {
            val result = response.body() as String?
            if (result == null) {
                return null
            }
            val json = JsonUtils.parseElement(result)
            MessageResult.parse(json as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.logSevere(
                "CommentoWebClient",
                "deleteComment: error parsing response"
            )
            null
        }
    }

    companion object {
        /**
         * Media type passed to the JSON converter factory, and created once for all instances.
         */
        private val JSON_MEDIA_TYPE = "application/json"
            .toMediaType()

        /**
         * Applied to the JSON instance the converter uses: unknown keys are set to be ignored and
         * lenient parsing is switched on.
         */
        private fun configureJson(builder: JsonBuilder) {
            builder.setIgnoreUnknownKeys(true)
            builder.setLenient(true)
        }
    }
}
