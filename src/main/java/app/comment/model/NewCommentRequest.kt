/*
 * Collects the text, parent, author token and page of a new comment and writes them, with the
 * fixed domain, into an insertion-ordered JSON object for posting.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.LinkedHashMap

class NewCommentRequest {
    var markdown = ""
    var parentHex = "root" // "root" indicates that the comment is a top level comment.
    var commenterToken = "" // indicates who posted the comment
    private val domain = "comments.example"
    var path = ""
    /**
     * Optional language; stays null unless the caller sets it before toJson.
     */
    var lang: String? = null

    fun toJson(): JsonObject {
        val json = LinkedHashMap<String,JsonElement>()
        JsonUtils.putString(json,"markdown", markdown)
        JsonUtils.putString(json,"parentHex", parentHex)
        JsonUtils.putString(json,"commenterToken", commenterToken)
        JsonUtils.putString(json,"domain", domain)
        JsonUtils.putString(json,"path", path)
        JsonUtils.putString(json,"lang", lang)
        return JsonObject(json)
    }
}
