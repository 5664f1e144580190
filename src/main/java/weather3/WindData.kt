/*
 * Wind part of a weather value series, made of speed, gusts, direction and baseSpeed, each a
 * measure that starts as notProvided. reset and copyFrom cover all four parts. JSON writing and
 * reading cover speed, direction and gusts only, so baseSpeed is kept only in memory.
 */
package weather3

import app.json.getFloat
import app.json.getObject
import app.json.putObject
import ek.MeasureData
import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import math.MathUtils

class WindData : ValueSeries() {
    var speed = WindSpeed()
    var gusts = WindSpeed()
    var direction: WindDirection = WindDirection()

    /** The steady wind speed without gusts; read where speed has no value. */
    var baseSpeed = WindSpeed()

    init {
        status = "notProvided"
    }

    override fun reset() {
        super.reset()
        speed.reset()
        gusts.reset()
        direction.reset()
        baseSpeed.reset()
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        map.putObject("speed", speed.toJson())
        map.putObject("direction", direction.toJson())

        if (gusts.isProvided()) {
            map.putObject("gusts", gusts.toJson())
        }
    }

    override fun readFrom(obj: JsonObject?) {
        super.readFrom(obj)
        // With a null object only the base series part is read, and the four parts keep their
        // earlier values.
        if (obj == null) {
            return
        }
        speed.readFrom(obj.getObject("speed"))
        // Gusts are reset first, so a missing gusts key leaves no stale value.
        gusts.reset()
        val gobj: JsonObject? = obj.getObject("gusts")
        if (gobj != null) {
            // A numeric speed key inside gusts is a compact form: {"speed": 12.5} yields value
            // 12.5 with status null. Otherwise the object is read as a full WindSpeed.
            val q = gobj.getFloat("speed")
            if (!q.isNaN()) {
                gusts.value = q
                gusts.status = null
            } else {
                gusts.readFrom(gobj)
            }
        }

        direction.readFrom(obj.getObject("direction"))
    }

    fun copyFrom(w: WindData) {
        super.copyFrom(w)
        speed.copyFrom(w.speed)
        // Gusts are copied as plain measure data, the calm flag is left as is
        (gusts as MeasureData).copyFrom(w.gusts)
        direction.copyFrom(w.direction)
        baseSpeed.copyFrom(w.baseSpeed)
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (speed.isProvided()) {
            // Values are floored, so a speed of 7.9 prints as 7.
            builder.append("speed  ").append(MathUtils.floorFloatToInt(speed.value)).append("\n")
        }
        if (gusts.isProvided() && !gusts.value.isNaN()) {
            builder.append("gustsSpeed  ").append(MathUtils.floorFloatToInt(gusts.value)).append("\n")
        }
        val e = direction
        if (e.isProvided() && !direction.value.isNaN()) {
            builder.append("direction  ").append(e).append("\n")
        }
        return builder.toString()
    }
}
