/*
 * Reads the root parent identifier, its position and a success flag from a JSON reply.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class RootParentResponse {
    var rootParentHex: String = ""
    var rootParentPosition: Int = -1
    var success: Boolean = false

    companion object {
        fun parse(json: JsonObject): RootParentResponse {
            val result = RootParentResponse()
            result.rootParentHex = JsonUtils.getString(json, "rootParentHex") ?: ""
            // A missing position becomes -1, the same value the field starts with, so callers can
            // check for -1 to detect that no position was given.
            result.rootParentPosition = JsonUtils.getIntOr(json, "rootParentPosition", -1)
            result.success = JsonUtils.getBoolean(json, "success", false)
            return result
        }
    }
}
