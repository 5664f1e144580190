/*
 * Holds a single comment identifier and writes it as a one-field JSON object under the key
 * "commentHex".
 */
package app.comment.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommentHexBody {
    var commentHex: String = ""

    fun toJsonObject(): JsonObject = JsonObject(mapOf(
        "commentHex" to JsonPrimitive(this.commentHex)
    ))
}
