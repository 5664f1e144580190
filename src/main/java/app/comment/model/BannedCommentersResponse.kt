/*
 * Turns a banned-commenters reply into a response object: parse reads the success flag and builds
 * the commenter list, handing each array entry to Commenter.parse.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class BannedCommentersResponse: MessageResult() {
    var bannedCommenters: List<Commenter> = emptyList()

    companion object Parser {
        fun parse(json: JsonObject): BannedCommentersResponse {
            val response = BannedCommentersResponse()
            response.success = JsonUtils.getBoolean(json, "success", false)
            val list = ArrayList<Commenter>()
            // An absent bannedCommenters array leaves the list empty instead of failing, and a
            // missing success defaults to false.
            val iter = JsonUtils.getArray(json, "bannedCommenters")
            if(iter!=null) {
                for(commenterJson in iter) {
                    list.add(Commenter.parse(commenterJson))
                }
            }
            response.bannedCommenters = list

            return response
        }
    }
}
