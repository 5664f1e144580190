/*
 * Base for request bodies that carry a commenter token and page path; toJson writes
 * commenterToken, the fixed domain and path, in that order, into a JSON object.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.LinkedHashMap

abstract class AbstractRequestBody {
    private val domain = "comments.example"
    var commenterToken = ""
    var path = ""


    open fun toJson(): JsonObject {
        val json = LinkedHashMap<String,JsonElement>()
        JsonUtils.putString(json,"commenterToken", commenterToken)
        JsonUtils.putString(json,"domain", this.domain)
        JsonUtils.putString(json,"path", path)
        return JsonObject(json)
    }
}
