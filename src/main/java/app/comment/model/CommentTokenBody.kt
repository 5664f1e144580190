/*
 * Carries a comment identifier and a commenter token and turns them into a two-field JSON request
 * body.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentTokenBody {
    var commentHex: String = ""
    var commenterToken: String = ""

    fun toJsonObject(): JsonObject {
        // A LinkedHashMap keeps insertion order, so commentHex is written before commenterToken in
        // the object.
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commentHex", this.commentHex)
        JsonUtils.putString(map, "commenterToken", this.commenterToken)
        return JsonObject(map)
    }
}
