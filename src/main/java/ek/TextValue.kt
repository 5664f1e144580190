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

    /**
     * Cloud coverage keys: no clouds, and a few.
     */
    fun isClear(): Boolean = value == "clear"

    fun isFair(): Boolean = value == "fair"

    fun copyFrom(p: TextValue) {
        super.copyFrom(p)
        value = p.value
    }

    override fun toString(): String {
        return super.toString() + "value=" + value
    }
}
