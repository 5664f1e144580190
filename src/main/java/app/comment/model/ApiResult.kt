/*
 * Holds the success flag and message of a plain API reply; parse reads both, treating a missing
 * success as false and a missing message as empty.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class ApiResult  {
    var success: Boolean = false
    var message = ""

    companion object Parser {
        fun parse(json: JsonObject): ApiResult {
            val apiResult = ApiResult()
            apiResult.success = JsonUtils.getBoolean(json, "success", false)
            apiResult.message = JsonUtils.getString(json, "message") ?: ""
            return apiResult
        }
    }
}
