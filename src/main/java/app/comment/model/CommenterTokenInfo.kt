/*
 * Immutable holder of a commenter token that serializes to a one-key JSON object and compares by
 * token value, so two instances with the same token are equal and share a hash code.
 */
package app.comment.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import serial.JsonElements

class CommenterTokenInfo(
    private val token: String
) {
    fun toJson(): JsonObject {
        val props = mapOf<String,JsonElement>("commenterToken" to JsonElements.ofString(token))
        return JsonObject(props)
    }

    override fun equals(other: Any?): Boolean {
        if(this===other) return true
        if(other !is CommenterTokenInfo) return false
        if(token != other.token) return false
        return true
    }

    override fun hashCode(): Int {
        return token.hashCode()
    }
    override fun toString(): String {
        return "CommenterTokenInfo(token=$token)"
    }

}
