/*
 * Pairs a comment hex string with a LandscapeViewItem and converts the pair to and from JSON.
 * toJson stores the item as its own JSON text in a string field rather than as a nested object, so
 * fromJson has to read that field as a string and parse it a second time before handing it to
 * LandscapeViewItem.fromJson.
 */
package landscape.comment

import app.json.JsonUtils
import app.organizer.LandscapeViewItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LandscapeComment {
    private val commentHex: String?
    private val landscapeViewItem: LandscapeViewItem

    constructor(commentHex: String?, landscapeViewItem: LandscapeViewItem) {
        this.commentHex = commentHex
        this.landscapeViewItem = landscapeViewItem
    }

    fun getCommentHex(): String? {
        return commentHex
    }

    fun getLandscapeViewItem(): LandscapeViewItem {
        return landscapeViewItem
    }

    fun toJson(): String? {
        val jsonObject = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(jsonObject, "commentHex", commentHex)
        JsonUtils.putString(jsonObject, "landscapeViewItem", landscapeViewItem.toJsonString())
        return JsonUtils.encodeOrNullLiteral(JsonObject(jsonObject))
    }

    companion object {
        fun fromJsonString(jsonString: String): LandscapeComment {
            return fromJson(JsonUtils.parseElement(jsonString))
        }

        fun fromJson(json: JsonElement): LandscapeComment {
            val commentHex = JsonUtils.getString(json, "commentHex")
            val landscapeViewItemJson = JsonUtils.getString(json, "landscapeViewItem")
            // This is the second parse of the double-encoded item; when the key is absent, an
            // empty string is passed to the parser instead.
            val landscapeViewItem =
                LandscapeViewItem.fromJson(JsonUtils.parseElement(landscapeViewItemJson ?: ""))
            return LandscapeComment(commentHex, landscapeViewItem)
        }
    }

}
