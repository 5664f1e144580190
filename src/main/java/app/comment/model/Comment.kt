/*
 * Models one comment and reads it from a JSON element; parse starts from defaults and overwrites
 * each field from the matching key, falling back to zero, false, empty or root when a key is
 * absent.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class Comment {
    var score = 0
    var direction = 0
    var markdown = ""
    var html = ""
    var creationDate: String = ""
    var deleted = false
    var repliesCount = 0
    var commentHex = ""
    var commenterHex = ""
    var parentHex = "root"

    /**
     * A comment counts as top level only when parentHex is exactly root, which is also the value
     * parse sets when parentHex is missing.
     */
    val isRoot: Boolean get() = "root" == parentHex

    companion object Parser {
        fun parse(comment: JsonElement): Comment {
            val result = Comment()
            result.repliesCount = JsonUtils.getIntOr(comment, "repliesCount", 0)
            result.deleted = JsonUtils.getBoolean(comment, "deleted", false)
            result.direction = JsonUtils.getIntOr(comment, "direction", 0)
            result.creationDate = JsonUtils.getString(comment, "creationDate") ?: ""
            result.score = JsonUtils.getIntOr(comment, "score", 0)
            result.html = JsonUtils.getString(comment, "html") ?: ""
            result.markdown = JsonUtils.getString(comment, "markdown") ?: ""
            result.parentHex = JsonUtils.getString(comment, "parentHex") ?: "root"
            result.commentHex = JsonUtils.getString(comment, "commentHex") ?: ""
            result.commenterHex = JsonUtils.getString(comment, "commenterHex") ?: ""

            return result
        }
    }
}
