/*
 * Holds the identifiers of a comment and its commenter plus the commenter token, and toJson writes
 * them into an insertion-ordered JSON object for a request body.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.LinkedHashMap

class CommentDraft {
    var commenterToken = ""
    var commenterHex = ""
    var commentHex = ""
    fun toJson(): JsonObject {
        val json = LinkedHashMap<String,JsonElement>()
        JsonUtils.putString(json,"commentHex", this.commentHex)
        JsonUtils.putString(json,"commenterHex", this.commenterHex)
        JsonUtils.putString(json,"commenterToken", this.commenterToken)
        JsonUtils.putString(json,"commentHex", this.commentHex)
        return JsonObject(json)
    }
}
