/*
 * Reads a success flag and a message from a JSON reply. A missing message becomes an empty string
 * and a missing flag becomes false.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class StatusResult {
    var success: Boolean = false
    var message: String = ""

    companion object {
        fun parse(json: JsonObject): StatusResult {
            val result = StatusResult()
            result.success = JsonUtils.getBoolean(json, "success", false)
            result.message = JsonUtils.getString(json, "message") ?: ""
            return result
        }
    }
}
