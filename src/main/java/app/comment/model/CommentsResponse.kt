/*
 * Parses a page of comments: parse fills the paging counters and moderator flag, builds the
 * comment list through Comment.parse, and maps each commenter key to a Commenter parsed from its
 * object.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class CommentsResponse {
    var commenters: Map<String, Commenter> = emptyMap()
    var comments: List<Comment> = emptyList()
    var page = 0
    var totalComments = 0
    var isModerator = false

    companion object Parser {
        fun parse(json: JsonObject): CommentsResponse {
            val response = CommentsResponse()
            // The fallback is the field's own initial value, false, so an absent key leaves the
            // caller treated as a non-moderator.
            response.isModerator = JsonUtils.getBoolean(
                json,
                "isModerator",
                response.isModerator
            )
            response.totalComments = JsonUtils.getIntOr(json, "totalComments", 0)
            response.page = JsonUtils.getIntOr(json, "page", 0)
            // A missing comments array gives an empty list, and the list keeps the array's order.
            val array = JsonUtils.getArray(json, "comments")
            val list = ArrayList<Comment>()
            if (array != null) {
                for (comment in array) {
                    list.add(Comment.parse(comment))
                }
            }
            response.comments = list

            val commentersJson = JsonUtils.getObject(json, "commenters")
            val commenters = LinkedHashMap<String, Commenter>()
            if (commentersJson != null) {
                val keys = commentersJson.keys
                for (key in keys) {
                    // Entries whose value is not a JSON object are skipped; the LinkedHashMap
                    // keeps the remaining keys in the iteration order of the commenters object.
                    val commenter = JsonUtils.getObject(commentersJson, key)
                    if (commenter != null) {
                        commenters[key] = Commenter.parse(commenter)
                    }
                }
            }
            response.commenters = commenters

            return response
        }
    }
}
