/*
 * Holds parallax settings that readJson fills from a JSON element: quality, focus, a two-axis
 * radius factor and a speed in rotations per second. The setters are private, so readJson is the
 * only way to change them. Each call overwrites every field and falls back to the companion
 * defaults for missing keys.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import graphics.math.Vec2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ParallaxInfo {
    var radiusFactor: Vec2? = null
        private set

    var focus = FOCUS
        private set

    var speedRps = 0f
        private set

    var quality = QUALITY
        private set

    fun readJson(json: JsonElement) {
        quality = JsonUtils.getIntOr(json, "quality", QUALITY)
        focus = JsonUtils.getFloatOr(json, "focus", FOCUS)
        var jsonPivot: JsonElement? = null
        // Cleared first, so a JSON element without a usable radiusFactor leaves null instead of a
        // value from an earlier call.
        radiusFactor = null
        (JsonUtils.instance.getByPath(json, "radiusFactor" ))?.let {
            jsonPivot = it
        }
        // Object form: a NaN for either x or y aborts with NumberFormatException carrying the
        // encoded JSON, and radiusFactor stays null.
        if (jsonPivot != null && jsonPivot is JsonObject) {
            var x = JsonUtils.getFloat(jsonPivot, "x")
            if (x.isNaN()) throw NumberFormatException("x is unexpected, json..." + JsonUtils.encodeOrNullLiteral(json))
            var y = JsonUtils.getFloat(jsonPivot, "y")
            if (y.isNaN()) throw NumberFormatException("y is unexpected, json..." + JsonUtils.encodeOrNullLiteral(json))
            radiusFactor = Vec2(x, y)
        } else {
            // Scalar form: a value of 0.2 gives Vec2(0.2, 0.2), while the NaN fallback for a
            // missing key leaves radiusFactor null.
            val radius = JsonUtils.getFloatOr(json, "radiusFactor", Float.NaN)
            if (!radius.isNaN()) {
                radiusFactor = Vec2(radius, radius)
            }
        }

        speedRps = JsonUtils.getFloatOr(json, "speedRps", SPEED_RPS)
    }

    companion object {
        private const val FOCUS = 0f
        private const val QUALITY = 1
        /**
         * Mutable and exposed to Java as a plain static field; readJson reads it at call time, so
         * changing it alters the default for later reads.
         */
        @JvmField
        var SPEED_RPS = 0.25f
    }
}
