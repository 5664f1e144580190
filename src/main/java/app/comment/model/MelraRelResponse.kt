/*
 * Parses a reply holding a success flag and a melraRel array, converting each array element with
 * Commenter.parse into the melraRel list, whose order matches the array.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class MelraRelResponse: MessageResult() {
    var melraRel: List<Commenter> = emptyList()

    companion object Parser {
        // Missing "success" reads as false; missing "melraRel" gives an empty list.
        fun parse(json: JsonObject): MelraRelResponse {
            val response = MelraRelResponse()
            response.success = JsonUtils.getBoolean(json, "success", false)
            val list = ArrayList<Commenter>()
            val iter = JsonUtils.getArray(json, "melraRel")
            if(iter!=null) {
                for(commenterJson in iter) {
                    list.add(Commenter.parse(commenterJson))
                }
            }
            // The list is filled first and assigned once, so the response never holds a partly
            // built list.
            response.melraRel = list

            return response
        }
    }
}
