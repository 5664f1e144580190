/*
 * Adds the commenter's hex to the base request body, placed after the optional token and default
 * domain because the base addFields runs first.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class CommenterRequestBody(
    commenterToken: String?,
    private val commenterHex: String
): BaseRequestBody(commenterToken) {
    override fun addFields(json: MutableMap<String, JsonElement>) {
        super.addFields(json)
        JsonUtils.putString(json, "commenterHex", commenterHex)
    }
}
