/*
 * Describes precipitation for one series sample. It holds a mode string, probability, intensity,
 * rate, daily total, an optional density and a nested Snow. The modes tested are "no", "rain",
 * "snow", "snowAndRain" and "hail". writeTo and readFrom carry these through JSON except density,
 * which is kept only in memory and carried by copyFrom. effectiveDensity turns the state into a
 * 0..1 drawing factor, falling back to 0.5 and logging when a lookup fails.
 */
package weather3

import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import app.weather2.LineStyles
import app.analytics.Logger

class Precipitation : ValueSeries() {


    var mode: String? = null


    var probability: Float = Float.NaN

    var intensity: String? = null


    /**
     * Declared as 0, but reset() sets it to NaN and readFrom() takes it from JSON, so callers
     * should expect NaN.
     */
    var rate: Float = 0f

    /**
     * Reachable only through JSON, where it is stored as "daily_total", and through copyFrom.
     */
    private var dailyTotal: Float = 0f

    // 0..1 range
    var density: Float = Float.NaN
        set(value) {

            // NaN passes this check because every comparison with NaN is false, so NaN means
            // unset. An out-of-range value is logged, and error() throws IllegalStateException
            // before the field changes.
            if (value < 0 || value > 1) {
                Logger.logValue("value", value)
                error("density must be within [0..1] range")
            }

            field = value
        }

    init {
        status = "notProvided"
    }


    val snow = Snow()


    /**
     * An explicit density wins over intensity. Otherwise the intensity key is looked up per mode:
     * mode "snow" with intensity "light" returns LineStyles.sizeScales["light"]. A null intensity
     * gives 0.5. A null or unrecognised mode with an intensity is logged and also gives 0.5.
     */
    val effectiveDensity: Float

        get() {

            if ("no" == mode) return 0f
            if (!density.isNaN()) return density

            val intensityKey = intensity ?: return 0.5f

            when {

                isRain() || isSnowAndRain() -> {
                    val style = LineStyles.strokeStyles[intensityKey]
                    if (style == null) {
                        Logger.recordException(
                            IllegalStateException(
                                "Rain style not found, intensity=" + intensity
                            )
                        )
                        return 0.5f
                    }
                    return style.scale
                }

                isSnow() || isHail -> {
                    return LineStyles.sizeScales[intensityKey]
                        ?: run {
                            Logger.recordException(
                                IllegalStateException(
                                    "Snow density not found, intensity=" + intensity
                                )
                            )
                            return 0.5f
                        }
                }

                else -> {
                    Logger.recordException(
                        IllegalStateException(
                            "Unexpected precipitation, mode=" + mode
                        )
                    )
                    return 0.5f
                }
            }
        }


    override fun reset() {
        super.reset()

        mode = null
        probability = Float.NaN
        intensity = null
        // rate and dailyTotal go to NaN here, not to their declared 0.
        rate = Float.NaN
        dailyTotal = Float.NaN
        density = Float.NaN

        snow.reset()
    }

    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)

        JsonUtils.putString(map, "mode", mode)
        JsonUtils.putDoubleOrRemove(map, "probability", probability)
        JsonUtils.putString(map, "intensity", intensity)
        JsonUtils.putDoubleOrRemove(map, "rate", rate)
        JsonUtils.putDoubleOrRemove(map, "daily_total", dailyTotal)

        // Snow is nested only when it is provided and has a level, so a Snow without a level is
        // dropped on write.
        if (snow.isProvided() && !snow.level.isNaN()) {
            JsonUtils.putObject(map, "snow", snow.toJson())
        }
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)

        mode = json?.let { JsonUtils.getString(it, "mode") }
        probability = JsonUtils.getFloat(json, "probability")

        // Only a null object falls back to "regular"; a present object is read as is.
        intensity = if (json != null) JsonUtils.getString(json, "intensity") else "regular"

        rate = JsonUtils.getFloat(json, "rate")

        dailyTotal = JsonUtils.getFloat(json, "daily_total")

        snow.readFrom(JsonUtils.getObject(json, "snow"))
    }

    /**
     * True for any non-null mode other than "no", including modes the is* checks do not recognise.
     * isAnyPrecipitation accepts only the four named ones.
     */
    fun isPrecipitating(): Boolean {
        return mode != null && "no" != mode
    }

    val isHail: Boolean
        get() = "hail" == mode


    fun isAnyPrecipitation(): Boolean {
        return isRain() || isSnow() || isSnowAndRain() || this.isHail
    }

    fun isRain(): Boolean {
        return "rain" == mode
    }

    fun isSnow(): Boolean {
        return "snow" == mode
    }

    fun isSnowAndRain(): Boolean {
        return "snowAndRain" == mode
    }

    /**
     * Unlike readFrom, this turns a null intensity into "regular" and a NaN rate into 0. A NaN
     * dailyTotal keeps this object's own value instead of being copied.
     */
    fun copyFrom(p: Precipitation) {
        super.copyFrom(p)

        mode = p.mode
        probability =
            if (!p.probability.isNaN()) p.probability else Float.NaN
        intensity = "regular"
        if (p.intensity != null) {
            intensity = p.intensity
        }
        rate = if (!p.rate.isNaN()) p.rate else 0f

        this.density = p.density

        if (!p.dailyTotal.isNaN()) {
            this.dailyTotal = p.dailyTotal
        }

        this.snow.copyFrom(p.snow)
    }

    override fun toString(): String {
        val builder = StringBuilder()

        builder.append("mode  ").append(mode).append("\n")

        if (!probability.isNaN()) {
            builder.append("probability  ").append(probability).append("\n")
        }

        if (intensity != null) {
            builder.append("intensity  ").append(intensity).append("\n")
        }

        if (!rate.isNaN()) {
            builder.append("rate  ").append(rate).append("\n")
        }

        if (!dailyTotal.isNaN()) {
            builder.append("dailyTotal  ").append(dailyTotal).append("\n")
        }

        if (!density.isNaN()) {
            builder.append("density  ").append(density).append("\n")
        }

        if (snow.isProvided()) {
            builder.append("snow  ").append(snow.toString())
        }

        return builder.toString()
    }


}
