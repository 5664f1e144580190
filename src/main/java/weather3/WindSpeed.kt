/*
 * Wind speed measure with a calm flag that starts as notProvided; the flag travels through reset,
 * JSON and copyFrom together with the base value.
 */
package weather3

import app.json.getBoolean
import app.json.putBooleanOrRemove
import ek.MeasureData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WindSpeed : MeasureData() {
    var calm = false

    init {
        status = "notProvided"
    }

    override fun reset() {
        super.reset()
        calm = false
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        map.putBooleanOrRemove("calm", calm, false)
    }

    override fun readFrom(obj: JsonObject?) {
        super.readFrom(obj)
        calm = false
        if (obj != null) {
            calm = obj.getBoolean("calm", false)
            // Calm overrides the stored number: a stored 3 with calm true reads back as 0.
            if (calm) value = 0f
        }
    }

    fun copyFrom(p: WindSpeed) {
        super.copyFrom(p)
        calm = p.calm
    }
}
