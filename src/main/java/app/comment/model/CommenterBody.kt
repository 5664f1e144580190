/*
 * Carries a commenter identifier and a commenter token and turns them into a two-field JSON
 * request body.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommenterBody {
    var commenterToken: String = ""
    var commenterHex: String = ""

    fun toJsonObject(): JsonObject {
        // The key order is commenterHex then commenterToken, which is the reverse of the order the
        // fields are declared in.
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commenterHex", this.commenterHex)
        JsonUtils.putString(map, "commenterToken", this.commenterToken)
        return JsonObject(map)
    }
}
