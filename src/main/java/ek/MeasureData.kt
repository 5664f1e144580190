package ek

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A numeric reading under "value"; NaN when the answer gave none.
 */
open class MeasureData : ValueSeries() {
    var value: Float = Float.NaN

    @JvmName("getValueFn")
    fun getValue(): Float = value

    override fun reset() {
        super.reset()
        value = Float.NaN
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        if (!value.isNaN()) map["value"] = JsonPrimitive(value)
    }

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        if (json == null) return
        value = JsonUtils.getFloat(json, "value")
    }

    fun copyFrom(p: MeasureData) {
        super.copyFrom(p)
        value = p.value
    }

    /** Starts an interpolation at [v]. */
    fun reset(v: Float) {
        reset()
        value = v
    }

    /** Moves the value toward [target]'s by the fraction [k] (0 keeps it, 1 takes target's). */
    fun add(target: MeasureData, k: Float) {
        value += (target.value - value) * k
    }

    fun value(): Float = value

    override fun toString(): String {
        return super.toString() + "value=" + value
    }
}
