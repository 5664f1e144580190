/*
 * Reads a reply that may hold a commenter object and a success flag.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class CommenterResponse {
    var commenter: Commenter? = null
    var success: Boolean = true

    companion object {
        fun parse(json: JsonObject): CommenterResponse {
            val result = CommenterResponse()
            val commenterElement = JsonUtils.getByPath(json, "commenter")
            // When the "commenter" path is absent, commenter stays null. Success defaults to true
            // here, unlike the other reply parsers, which default it to false.
            if (commenterElement != null) {
                result.commenter = Commenter.parse(commenterElement)
            }
            result.success = JsonUtils.getBoolean(json, "success", true)
            return result
        }
    }
}
