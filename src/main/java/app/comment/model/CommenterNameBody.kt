/*
 * Pairs a commenter token with a display name and writes both as a two-field JSON object.
 */
package app.comment.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterNameBody {
    var commenterToken: String = ""
    var name: String = ""

    fun toJsonObject(): JsonObject = JsonObject(mapOf(
        "commenterToken" to JsonPrimitive(this.commenterToken),
        "name" to JsonPrimitive(this.name)
    ))
}
