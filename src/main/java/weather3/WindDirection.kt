package weather3

import app.json.getBoolean
import app.json.putBooleanOrRemove
import ek.MeasureData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WindDirection : MeasureData() {
    var variable = false

    init {
        name = "notProvided"
    }

    override fun reset() {
        super.reset()
        variable = false
    }

    override fun addToMap(map: MutableMap<String, JsonElement>) {
        super.addToMap(map)
        // The key is written only when true and removed otherwise, which matches the false default
        // used by parse.
        map.putBooleanOrRemove("variable", variable, false)
    }

    override fun parse(obj: JsonObject?) {
        super.parse(obj)
        // Reset before reading, so a null object leaves it false and not the previous value.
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
