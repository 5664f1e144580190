package weather3

import app.json.getFloat
import app.json.getObject
import app.json.putObject
import ek.MeasureData
import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import math.MathUtils

/**
 * Wind reading made of speed, gusts and direction, each kept as its own measure and written to and
 * read from its own JSON object.
 */
class WindData : ValueSeries() {
    var speed = WindSpeed()
    var gusts = WindSpeed()
    var direction: WindDirection = WindDirection()

    init {
        name = "notProvided"
    }

    override fun reset() {
        super.reset()
        speed.reset()
        gusts.reset()
        direction.reset()
    }

    override fun addToMap(map: MutableMap<String, JsonElement>) {
        super.addToMap(map)
        map.putObject("speed", speed.toJsonObject())
        map.putObject("direction", direction.toJsonObject())

        // Gusts are written only when they hold a value, so a reading without gusts has no "gusts"
        // key.
        if (gusts.hasValue()) {
            map.putObject("gusts", gusts.toJsonObject())
        }
    }

    override fun parse(obj: JsonObject?) {
        super.parse(obj)
        if (obj == null) {
            return
        }
        speed.parse(obj.getObject("speed"))
        // Cleared first so that a missing "gusts" object leaves gusts empty instead of keeping the
        // previous value.
        gusts.reset()
        val gobj: JsonObject? = obj.getObject("gusts")
        if (gobj != null) {
            // A plain numeric "speed" inside "gusts" is taken as the value and clears the name.
            // When it is NaN, the object is read as a full measure instead.
            val q = gobj.getFloat("speed")
            if (!q.isNaN()) {
                gusts.setValue(q)
                gusts.name = null
            } else {
                gusts.parse(gobj)
            }
        }

        direction.parse(obj.getObject("direction"))
    }

    fun copyFrom(w: WindData) {
        super.copyFrom(w)
        speed.copyFrom(w.speed)
        // Gusts are copied as plain measure data, the calm flag is left as is
        (gusts as MeasureData).copyFrom(w.gusts)
        direction.copyFrom(w.direction)
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (speed.hasValue()) {
            builder.append("speed  ").append(MathUtils.floorFloatToInt(speed.getValue())).append("\n")
        }
        // A gust value can be NaN even when set, so it is left out of the text.
        if (gusts.hasValue() && !gusts.getValue().isNaN()) {
            builder.append("gustsSpeed  ").append(MathUtils.floorFloatToInt(gusts.getValue())).append("\n")
        }
        val e = direction
        if (e.hasValue() && !direction.getValue().isNaN()) {
            builder.append("direction  ").append(e).append("\n")
        }
        return builder.toString()
    }
}
