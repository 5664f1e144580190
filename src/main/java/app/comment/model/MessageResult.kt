/*
 * Reads a message and a success flag from a JSON reply.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

open class MessageResult {
    var message: String? = null
    var success: Boolean = false

    companion object {
        fun parse(json: JsonObject): MessageResult {
            val result = MessageResult()
            // The message is kept nullable, so a missing key stays null instead of becoming an
            // empty string.
            result.message = JsonUtils.getString(json, "message")
            result.success = JsonUtils.getBoolean(json, "success", false)
            return result
        }
    }
}
