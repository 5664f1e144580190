/*
 * Represents a comment author, read from server JSON by parse with empty-string and false
 * defaults, and written back by toJson as encoded JSON text instead of a JsonObject.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.LinkedHashMap

class Commenter {

    var name = ""
    var commenterHex = ""
    var isModerator = false

    constructor()
    constructor(name: String) {
        this.name = name
    }
    fun toJson(): String? {
        val props = LinkedHashMap<String,JsonElement>()
        JsonUtils.putString(props,"name", name)
        JsonUtils.putString(props,"commenterHex", commenterHex)
        // isModerator is written only when it differs from false, so a regular commenter's JSON
        // holds just name and commenterHex.
        JsonUtils.putBooleanIfDiffers(props,"isModerator", isModerator, false)
        return JsonUtils.encodeOrNullLiteral(JsonObject(props))
    }

    companion object Parser {
        fun parse(json: JsonElement): Commenter {
            val result = Commenter()
            result.name = JsonUtils.getString(json, "name") ?: ""
            result.commenterHex = JsonUtils.getString(json, "commenterHex") ?: ""
            result.isModerator = JsonUtils.getBoolean(json, "isModerator", false)
            return result
        }
    }
}
