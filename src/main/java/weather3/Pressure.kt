/*
 * Extends MeasureData with three pressure extras: trendLocation, trend and valueSea, each NaN
 * until set. Their private setters leave readFrom, copyFrom and reset as the only ways to change
 * them. writeTo and readFrom use the same three keys, so a written object reads back into the same
 * fields.
 */
package weather3

import ek.MeasureData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils

class Pressure : MeasureData() {


    var trendLocation: Float = Float.NaN
        private set

    var trend: Float = Float.NaN
        private set

    var valueSea: Float = Float.NaN
        private set


    override fun reset() {
        super.reset()
        trendLocation = Float.NaN
        trend = Float.NaN
        valueSea = Float.NaN
    }

    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtils.putDoubleOrRemove(map, "trendLocation", trendLocation)
        JsonUtils.putDoubleOrRemove(map, "trend", trend)
        JsonUtils.putDoubleOrRemove(map, "valueSea", valueSea)
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        // Each key is read on its own, with a possibly null object passed straight to
        // JsonUtils.getFloat.
        trendLocation = JsonUtils.getFloat(json, "trendLocation")
        trend = JsonUtils.getFloat(json, "trend")
        valueSea = JsonUtils.getFloat(json, "valueSea")
    }

    public fun copyFrom(p: Pressure) {
        super.copyFrom(p)
        trendLocation = p.trendLocation
        trend = p.trend
        valueSea = p.valueSea
    }

    override fun toString(): String {
        return super.toString() +
                "trend=" + trendLocation +
                ", trendSea=" + trend +
                ", valueSea=" + valueSea
    }

}
