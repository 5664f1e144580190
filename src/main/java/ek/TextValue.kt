package ek

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A reading given as text (a cloud cover name, a description), under "value".
 */
open class TextValue : ValueSeries() {
    var value: String? = null

    override fun reset() {
        super.reset()
        value = null
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtils.putString(map, "value", value)
    }

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        if (json == null) return
        value = JsonUtils.getString(json, "value")
    }

    // The names callers use for the value: the type of a cloud cover, the text of a description.

    fun getType(): String? = value

    /**
     * Cloud coverage keys: no clouds, and a few.
     */
    fun isClear(): Boolean = value == "clear"

    fun isFair(): Boolean = value == "fair"

    fun setType(type: String?) {
        value = type
    }

    fun setText(text: String?) {
        value = text
    }

    fun copyFrom(p: TextValue) {
        super.copyFrom(p)
        value = p.value
    }

    override fun toString(): String {
        return super.toString() + "value=" + value
    }
}
