/*
 * Wraps a commenter token for requests that need nothing else, producing a JSON object whose
 * single key is commenterToken.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.LinkedHashMap

class CommenterTokenBody {
    var commenterToken = ""
    fun toJson(): JsonObject {
        val json = LinkedHashMap<String,JsonElement>()
        JsonUtils.putString(json,"commenterToken", this.commenterToken)
        return JsonObject(json)
    }
}
