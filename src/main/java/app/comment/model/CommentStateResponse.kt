/*
 * Reads a comment state reply from a JSON object into mutable fields. A missing string becomes an
 * empty string and a missing success flag becomes false, so no field of the result is ever null.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class CommentStateResponse {
    var state: String = ""
    var success: Boolean = false
    var html: String = ""
    var commentHex: String = ""

    companion object {
        fun parse(json: JsonObject): CommentStateResponse {
            val result = CommentStateResponse()
            result.state = JsonUtils.getString(json, "state") ?: ""
            result.success = JsonUtils.getBoolean(json, "success", false)
            result.html = JsonUtils.getString(json, "html") ?: ""
            result.commentHex = JsonUtils.getString(json, "commentHex") ?: ""
            return result
        }
    }
}
