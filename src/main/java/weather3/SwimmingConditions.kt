/*
 * Wraps one MeasureData inside a ValueSeries and forwards reset, copyFrom and JSON to it under the
 * key "swimmingTemperature". writeTo always nests the object. readFrom hands the nested object,
 * possibly null, to the measure's own readFrom.
 */
package weather3

import ek.MeasureData
import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils

class SwimmingConditions : ValueSeries() {

    var swimmingTemperature: MeasureData = MeasureData()

    override fun reset() {
        super.reset()
        swimmingTemperature.reset()
    }

    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtils.putObject(map, "swimmingTemperature", swimmingTemperature.toJson())
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        val seaTemperatureJo = JsonUtils.getObject(json, "swimmingTemperature")
        swimmingTemperature.readFrom(seaTemperatureJo)
    }

    fun copyFrom(p: SwimmingConditions) {
        super.copyFrom(p)
        swimmingTemperature.copyFrom(p.swimmingTemperature)
    }

    /**
     * Only the nested measure is printed, not the base series fields.
     */
    override fun toString(): String {
        return "swimmingTemperature  $swimmingTemperature\n"
    }
}
