/*
 * Reads a commenter token and a success flag from a JSON reply. The token stays null when absent,
 * and a missing flag becomes false.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class TokenResult {
    var commenterToken: String? = null
    var success: Boolean = false

    companion object {
        fun parse(json: JsonObject): TokenResult {
            val result = TokenResult()
            result.commenterToken = JsonUtils.getString(json, "commenterToken")
            result.success = JsonUtils.getBoolean(json, "success", false)
            return result
        }
    }
}
