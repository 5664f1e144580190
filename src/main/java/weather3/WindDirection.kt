/*
 * Wind direction measure that adds a variable flag to MeasureData and starts as notProvided;
 * reset, JSON reading and writing, and copyFrom all carry the flag alongside the base value.
 */
package weather3

import app.json.getBoolean
import app.json.putBooleanOrRemove
import ek.MeasureData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WindDirection : MeasureData() {
    var variable = false

    init {
        status = "notProvided"
    }

    /** The direction the wind comes from, in degrees clockwise from north. */
    fun getDegrees(): Float = value

    override fun reset() {
        super.reset()
        variable = false
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        map.putBooleanOrRemove("variable", variable, false)
    }

    override fun readFrom(obj: JsonObject?) {
        super.readFrom(obj)
        // The flag is cleared first, so a null object or a missing key reads as false.
        variable = false
        if (obj != null) {
            variable = obj.getBoolean("variable", false)
        }
    }

    fun copyFrom(p: WindDirection) {
        super.copyFrom(p)
        variable = p.variable
    }
}
