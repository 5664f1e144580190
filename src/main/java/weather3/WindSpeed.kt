package weather3

import app.json.getBoolean
import app.json.putBooleanOrRemove
import ek.MeasureData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WindSpeed : MeasureData() {
    var calm = false

    init {
        name = "notProvided"
    }

    override fun reset() {
        super.reset()
        calm = false
    }

    override fun addToMap(map: MutableMap<String, JsonElement>) {
        super.addToMap(map)
        // The key is written only when true and removed otherwise, which matches the false default
        // used by parse.
        map.putBooleanOrRemove("calm", calm, false)
    }

    override fun parse(obj: JsonObject?) {
        super.parse(obj)
        calm = false
        if (obj != null) {
            calm = obj.getBoolean("calm", false)
            // Calm wins over any parsed value and forces the speed to 0.
            if (calm) setValue(0f)
        }
    }

    fun copyFrom(p: WindSpeed) {
        super.copyFrom(p)
        calm = p.calm
    }
}
