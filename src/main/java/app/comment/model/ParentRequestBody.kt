/*
 * Extends the base request body's JSON with a parent identifier, which defaults to "root".
 */
package app.comment.model

import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils

class ParentRequestBody : AbstractRequestBody() {
    var parentHex: String = "root"

    override fun toJson(): JsonObject {
        // The base fields are copied into a mutable map, so they are kept and parentHex is added
        // on top of them.
        val mutableJson = super.toJson().toMutableMap()
        JsonUtils.putString(mutableJson, "parentHex", parentHex)
        return JsonObject(mutableJson)
    }
}
