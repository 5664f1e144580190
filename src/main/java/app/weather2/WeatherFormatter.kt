/*
 * Turns weather model values into display strings for the UI. Each formatter first checks the
 * state's data, alert and error flags and returns "?" (or an empty string for wind direction)
 * before asking UnitSystemManager to format the number in the current unit system and
 * LocaleManager for translated labels. Observation time flows through observationLabel, formatAge
 * and elapsedSeconds, where the 60-second recency test picks both the "Just now" text and whether
 * a colon separates label and age. One compass routine serves both wind direction formatters. The
 * object keeps no state of its own, so every result depends on the unit system and locale at call
 * time.
 */
package app.weather2

import app.core.UnitSymbols
import app.core.UnitSystemManager
import app.locale.LocaleManager
import app.analytics.Logger
import ek.MeasureData
import app.time.TimeFormat
import app.time.TimeUtils
import kotlin.math.floor
import math.MathUtils
import rs.core.severe

/**
 * Presentation layer — converts WeatherState model data into
 * user-visible display strings (temperatures, compass directions,
 * translated descriptions, “n min ago” labels, forecast provider labels).
 */
object WeatherFormatter {

    /**
     * Orders two intensity strings by rank, returning a negative, zero or positive number like a
     * comparator; unknown or null strings rank 0, so comparing null with "heavy" gives 0 - 3 = -3.
     */
    fun compareIntensity(
        a: String?,
        b: String?,
    ): Int {
        val rankA = intensityRank(a)
        val rankB = intensityRank(b)
        return rankA - rankB
    }

    /**
     * Ranks the strings produced by precipitationIntensity; any other value, including null, ranks
     * below "light".
     */
    private fun intensityRank(value: String?): Int = when (value) {
        "light" -> 1
        "regular" -> 2
        "heavy" -> 3
        else -> 0
    }

    // ─── Pressure ────────────────────────────────────────────────────────────

    /**
     * Returns the pressure trend that matches the pressure level selected in the current unit
     * system; the callers turn it into the trend arrow.
     */
    fun pressureValue(weather: WeatherState): Float {
        val p = weather.pressure
        // The unit system's pressureLevel picks the trend: "sea" returns p.trend, and any other
        // value returns trendLocation.
        val float = if ("sea" == UnitSystemManager.currentSystem().pressureLevel)
            p.trend else p.trendLocation
        return float
    }

    /**
     * Joins the source label and the age. When the update is at most 60 seconds old, the age reads
     * "Just now" and a colon is inserted, as in "Updated: Just now"; otherwise label and duration
     * are separated by a space only.
     */
    @JvmStatic
 fun formatObservationTime(weather: WeatherState, forceLabel: Boolean): String {
        val prefix = observationLabel(weather, forceLabel)
        val updateTime = weather.updateTime
        val timestamp = updateTime.time
        val age = formatAge(timestamp)
        if (isRecent(timestamp)) {
            return "$prefix: $age"
        }
        return "$prefix $age"
    }

    /**
     * "current" reads "Observed" only when a station id is present and hasOriginal() is false, and
     * otherwise "Updated"; "forecast" reads "Forecast issued". Every other source, "nowcasting"
     * included, yields "Updated".
     */
    fun observationLabel(weather: WeatherState, forceLabel: Boolean): String {
        val source = weather.getSource()
        val label: String
        if ("current" == source) {
            label = if (weather.getStationId() == null || weather.hasOriginal()) {
                LocaleManager.getString("Updated")
            } else {
                LocaleManager.getString("Observed")
            }
        } else if ("nowcasting" == source && forceLabel) {
            label = LocaleManager.getString("Updated")
        } else if ("forecast" == source) {
            label = LocaleManager.getString("Forecast issued")
        } else {
            label = LocaleManager.getString("Updated")
        }
        return label
    }

    /**
     * Returns a human-readable age string, or "Just now"
     * if the record is <= 60 seconds old.
     */
    fun formatAge(time: Long): String {
        // elapsedSeconds clamps to zero, so "?" comes from an undefined time. A time in the future
        // counts as 0 seconds and reads "Just now". For 150 seconds, the float 150 is handed to
        // TimeFormat.formatDuration.
        val seconds = elapsedSeconds(time)
        val str = if (TimeUtils.isUndefined(time) || seconds == -1L) {
            "?"
        }
        else if (isRecent(time)) {
            LocaleManager.getString("Just now")
        }
        else {
            TimeFormat.formatDuration(seconds.toFloat())
        }
        return str
    }

   /** Seconds elapsed since `time`, clamped to >= 0. */
    fun elapsedSeconds(time: Long): Long {
        // The millisecond difference is divided by 1000 and floored, so 61500 ms gives 61 s; a
        // future time gives a negative count that is clamped to 0.
        val seconds = floor(((TimeUtils.getCurrentTime() - time) / 1000f).toDouble()).toLong()
        return if (seconds < 0) 0L  else seconds
    }

    /**
     * The boundary is inclusive: 60 seconds counts as recent, 61 does not.
     */
    fun isRecent(time: Long) = elapsedSeconds(time) <= 60L

    fun weatherAge(weather: WeatherState): Long {
        // An update time of 0 is treated as unset and returns -1 straight from the lambda; any
        // other time returns elapsed seconds, which are never negative.
        val time = weather.updateTime.time.let { if (it == 0L) return -1L else it }
        return elapsedSeconds(time)
    }

    /**
     * checkNotNull throws on a null rate. NaN and 0 yield null, and a negative rate is reported
     * through severe and treated as 0, so it also yields null. The thresholds are inclusive: 1.0
     * is "light", 4.0 is "regular" and 4.01 is "heavy".
     */
    fun precipitationIntensity(rate: Float?): String? {
        val r = checkNotNull(rate)
        return if (r.isNaN()) null else {
            val valueCorrected = if (r < 0f) {
                severe("rate < 0")
                0f
            } else r
            when {
                valueCorrected == 0f -> null
                valueCorrected <= 1.0 -> "light"
                valueCorrected <= 4.0 -> "regular"
                else -> "heavy"
            }
        }
    }

    // ─── Temperature ─────────────────────────────────────────────────────────

    /**
     * Formats the air temperature.
     *
     * @param withUnit     If true, appends the postfix of the user's
     *                     temperature unit.
     * @param prefixEquals If true, keeps the degree sign even where the
     *                     unit system leaves it out.
     */
    @JvmStatic
    @JvmOverloads
    fun formatAirTemperature(weather: WeatherState, withUnit: Boolean, prefixEquals: Boolean = false) =
        formatTemperatureOf(weather, weather.temperature, withUnit, prefixEquals)

    /**
     * Missing data, the alerts flag or a measurement error each make the result "?" without
     * formatting; otherwise the raw value goes to formatTemperatureValue.
     */
    @JvmStatic
    fun formatTemperatureOf(
        weather: WeatherState,
        tem: MeasureData,
        withUnit: Boolean,
        prefixEquals: Boolean,
    ): String = if (!weather.hasData || weather.hasAlertsFlag() || tem.error != null) "?" else
        formatTemperatureValue(tem.value, withUnit, prefixEquals)

    fun formatTemperatureValue(
        value: Float,
        withUnit: Boolean,
        prefixEquals: Boolean,
    ): String {
        // The suffix starts as a degree sign, or as empty when the unit system hides it and
        // prefixEquals is false. withUnit then replaces it entirely with the unit postfix, so
        // prefixEquals only matters when withUnit is false.
        var str = if (!prefixEquals && UnitSystemManager.currentSystem().isDegreeSignHidden()) "" else "°"
        if (withUnit) {
            val temp = UnitSystemManager.currentSystem().getUnit("temperature")
            str = UnitSymbols.getPostfix(checkNotNull(temp))
        }
        val formatted = UnitSystemManager.formatAspectWithUnit("temperature", value, false)
        return formatted + str
    }

    /**
     * Returns the feels-like temperature with "Feels like" label,
     * e.g. "Feels like −5°".
     */
    @JvmStatic
    fun formatFeelsLike(weather: WeatherState): String {
        val prefix = LocaleManager.getString("Feels like") + " "
        val mFeelsLike = weather.feelsLike
        val str: String
        // Unlike formatTemperatureOf, this ignores the alerts flag and tests the value for NaN. It
        // appends only the degree sign, following the unit system's hidden setting, and never a
        // unit postfix.
        if (mFeelsLike.error == null && weather.hasData) {
            val g = mFeelsLike.value
            str = if (!java.lang.Double.isNaN(g.toDouble())) {
                val str2 = if (UnitSystemManager.currentSystem().isDegreeSignHidden()) "" else "°"
                UnitSystemManager.formatAspectWithUnit("temperature", g, false) + str2
            } else {
                "?"
            }
        } else {
            str = "?"
        }
        return prefix + str
    }

    // ─── Humidity ────────────────────────────────────────────────────────────

    /** Returns humidity as an integer percentage, e.g. "Humidity 65%". */
    @JvmStatic
    fun formatHumidity(weather: WeatherState): String {
        val prefix = LocaleManager.getString("Humidity") + " "
        val mHumidity = weather.humidity
        val formatted = if (mHumidity.error == null && weather.hasData) {
            // A NaN value without an error is logged with the whole state as a tag and still shown
            // as "?".
            if (java.lang.Double.isNaN(mHumidity.value.toDouble())) {
                Logger.instance.setTag("weather", weather.toString())
                Logger.instance.recordException(IllegalStateException("Humidity is null"))
                "?"
            } else {
                // Humidity is held as a fraction and floored after scaling, so 0.657 becomes 65.7
                // and then "65%".
                val pct = MathUtils.floorFloatToInt(mHumidity.value * 100)
                "$pct%"
            }
        } else {
            "?"
        }
        return prefix + formatted
    }

    // ─── Pressure ────────────────────────────────────────────────────────────

    fun formatPressure(weather: WeatherState): String {
        val p = weather.pressure
        val value = p.value
        // This formatter checks neither hasData nor an error field. A NaN station value is logged
        // and returns "?" before the sea-level choice is made, so the sea value is not shown in
        // that case either.
        if (value.isNaN()) {
            val logger = Logger.instance
            logger.setTag("weather", weather.toString())
            logger.setTag("wind", p.toString())
            logger.recordException(IllegalStateException("pressure.value is NaN, but no error"))
            return "?"
        } else {
            // With pressureLevel "sea", the sea-level value is shown, otherwise the station value;
            // a NaN sea value returns "?" without logging.
            val pvalue = if ("sea" == UnitSystemManager.currentSystem().pressureLevel) {
                p.valueSea
            } else {
                value
            }
            if (pvalue.isNaN()) {
                return "?"
            } else {
                return UnitSystemManager.formatAspectWithUnit("pressure", pvalue, true)
            }
        }
    }

    // ─── Wind ────────────────────────────────────────────────────────────────

    /** Returns the abbreviated compass direction, or "Variable". */
    @JvmStatic
    fun formatWindDirection(weather: WeatherState): String {
        val w = weather.wind
        // Missing data, the alerts flag or a wind error give an empty string. A variable direction
        // gives the translated "Variable", and any other direction gives the abbreviated 8-point
        // label.
        val s = if (weather.hasData && !weather.hasAlertsFlag() && w.error == null) {
            val mDir = w.direction
            if (mDir.variable) LocaleManager.getString("Variable")
            else compassDirection(mDir.value, true, false)
        } else ""
        return s
    }

    /**
     * Returns the abbreviated compass direction, e.g. "NW", or an empty
     * string when the direction is variable.
     */
    fun formatWindArrow(weather: WeatherState): String {
        val w = weather.wind
        // Applies the same checks as formatWindDirection and differs only in returning "" for a
        // variable direction.
        val s = if (weather.hasData && !weather.hasAlertsFlag() && w.error == null) {
            val mDir = w.direction
            if (mDir.variable) ""
            else compassDirection(mDir.value, true, false)
        } else ""
        return s
    }

    /**
     * Converts a compass degree (0–360) to a human-readable direction label.
     *
     * @param degrees    Wind direction in degrees.
     * @param abbr       If true, returns a 1–2 letter abbreviation (N, NE, …).
     * @param fullCardinal If true, uses the full 16-point compass rose;
     *                     otherwise uses the 8-point rose.
     */
    @JvmStatic
    fun compassDirection(degrees: Float, abbr: Boolean, fullCardinal: Boolean) : String {
        if (degrees.isNaN()) return ""
        // checkNotNull throws when no locale name is set, even if abbr is false.
        val languageCode = LocaleManager.toLanguageCode(checkNotNull(LocaleManager.localeName))

        var north = LocaleManager.getString("North")
        if (abbr) {
            // Abbreviations take the first character of the translated word, except for the fixed
            // strings set for the languages tested below.
            north = north.substring(0, 1)
            if ("pl" == languageCode) {
                north = "N"
            } else if ("uk" == languageCode) {
                north = "Пн"
            }
        }

        var south = LocaleManager.getString("South")
        if (abbr) {
            south = south.substring(0, 1)
            if ("pl" == languageCode) {
                south = "S"
            } else if ("uk" == languageCode) {
                south = "Пд"
            }
        }

        var west = LocaleManager.getString("West")
        if (abbr) {
            west = west.substring(0, 1)
            if ("pl" == languageCode) {
                west = "W"
            } else if ("hu" == languageCode) {
                west = "NY"
            }
        }

        var east = LocaleManager.getString("East")
        if (abbr) {
            // For east, the "pl" override runs before substring, and taking the first character of
            // "E" leaves it unchanged.
            if ("pl" == languageCode) {
                east = "E"
            }
            east = east.substring(0, 1)
        }

        // North covers 11.25° either side of 0 on the 16-point rose and 22.5° on the 8-point rose,
        // so 350° and 5° both give north.
        val halfNorth = if (fullCardinal) 11.25f else 22.5f
        // Both comparisons are strict, and they catch negatives and values above 360 as north. On
        // 8 points, halfNorth is 22.5, so 23° and 337° fall through, while exactly 22.5° also
        // falls through to the sector tests.
        if (degrees < halfNorth || degrees > 360 - halfNorth) {
            return north
        }

        val delimiter = if (abbr) "" else "-"
        // On 8 points, degrees are shifted back by 11.25 so the 16-point boundaries act as 8-point
        // ones. For example, 67.5° gives d = 56.25, which misses north-east and lands in east (d <
        // 101.25), and 100° gives d = 88.75, also east.
        val d = if (fullCardinal) degrees else degrees - 11.25f

        // Each fullCardinal test is skipped on 8 points, leaving the chain on d. On 16 points, 30°
        // returns north, north and east joined by the delimiter.
        if (fullCardinal && degrees < 33.75f) return north + delimiter + north + delimiter + east
        if (d < 56.25f) return north + delimiter + east
        if (fullCardinal && degrees < 78.75f) return east + delimiter + north + delimiter + east
        if (d < 101.25f) return east
        if (fullCardinal && degrees < 123.75f) return east + delimiter + south + delimiter + east
        if (d < 146.25f) return south + delimiter + east
        if (fullCardinal && degrees < 168.75f) return south + delimiter + south + delimiter + east
        if (d < 191.25f) return south
        if (fullCardinal && degrees < 213.75f) return south + delimiter + south + delimiter + west
        if (d < 236.25f) return south + delimiter + west
        if (fullCardinal && degrees < 258.75f) return west + delimiter + south + delimiter + west
        if (d < 281.25f) return west
        if (fullCardinal && degrees < 303.75f) return west + delimiter + north + delimiter + west
        if (d < 326.25f) return north + delimiter + west
        if (fullCardinal && degrees < 348.75f) {
            return north + delimiter + north + delimiter + west
        }

        // Reached for boundary values that no test above catches, such as exactly 337.5° on 8
        // points or 348.75° on 16 points, and these are shown as north.
        if (degrees < 371.25f) return north
        severe("WindArrow, text not found for direction")
        return ""
    }

    /**
     * Formats wind speed including any gust speed.
     *
     * Examples:
     *   - "3 m/s"        — no meaningful gust difference
     *   - "3-7 m/s"      — speed 3, gust 7
     *   - "Calm"         — speed.isCalm
     */
    @JvmStatic
    fun formatWindSpeed(weather: WeatherState): String {
        val w = weather.wind
        // The speed is read before the checks but used only once they pass.
        val sp = w.speed.value
        return if (weather.hasData && !weather.hasAlertsFlag() && w.error == null) {
            val mSpeed = w.speed
            if (mSpeed.error == null) {
                if (java.lang.Float.isNaN(mSpeed.value)) {
                    val logger = Logger.instance
                    logger.setTag("weather", weather.toString())
                    logger.setTag("wind", w.toString())
                    logger.recordException(IllegalStateException("wind.speed.value is NaN, but no error"))
                    return "?"
                } else if (w.speed.calm) {
                    return LocaleManager.getString("Calm")
                } else {
                    // Speed and gust are formatted as absolute values. The gust is appended after
                    // a hyphen only when the raw values differ by more than 0.01 and the two
                    // formatted strings differ, so a speed of 3 with a gust of 7 gives "3-7"
                    // followed by a space and the unit postfix.
                    var str = UnitSystemManager.formatAspectWithUnit("wind_speed", Math.abs(sp), false)
                    val g = w.gusts.value
                    if (!g.isNaN() && Math.abs(Math.abs(sp) - Math.abs(g)) > 0.01) {
                        val formatted = UnitSystemManager.formatAspectWithUnit("wind_speed", Math.abs(g), false)
                        if (formatted != str) {
                            str = str + "-" + formatted
                        }
                    }
                    val temp = UnitSystemManager.currentSystem().getUnit("wind_speed")
                    // checkNotNull throws if the unit system has no wind_speed unit.
                    return str + " " + UnitSymbols.getPostfix(checkNotNull(temp))
                }
            } else return "?"
        } else return "?"
    }

    // ─── Description / intensity ─────────────────────────────────────────────

    /**
     * Returns the human-readable weather description, translated through
     * ConditionTranslator unless the description is marked as not to be
     * translated; falls back to the raw server string if translation fails.
     */
    @JvmStatic
    fun formatDescription(weather: WeatherState): String {
        val p = weather.sky.description
        val str = if (p.error != null || !weather.hasData) {
            LocaleManager.getString("Description") + " ?"
        } else {
            // A null value is reported through severe, and then the elvis below throws
            // IllegalStateException, so the caller gets an exception rather than "?".
            if (p.value == null) {
                severe("param.value is null")
            }
            val g = p.value ?: throw IllegalStateException("param.value is null")
            val shouldTranslate = !p.noTranslate
            if (shouldTranslate) {
                // A null translation falls back to the untranslated string.
                ConditionTranslator.translate(g) ?: g
            } else {
                g
            }
        }
        return str
    }

    // ─── Provider ────────────────────────────────────────────────────────────

    /** Returns the "Forecast from …" label for a known provider, else an empty string. */
    fun formatProviderLabel(providerId: String): String = when (providerId) {
        "rallelix" -> LocaleManager.format("Forecast from {0}", "Rallelix")
        "owm" -> LocaleManager.format("Forecast from {0}", "OWM")
        "nws" -> LocaleManager.format("Forecast from {0}", "NWS")
        "yrno" -> LocaleManager.format("Forecast from {0}", "MET Norway")
        else -> ""
    }

    // ─── Dew point ───────────────────────────────────────────────────────────

    @JvmStatic
    fun formatDewPoint(weather: WeatherState): String {
        val prefix = LocaleManager.getString("Dew point")
        val mDewPoint = weather.getDewPoint()
        val suffix: String
        // No data, a measurement error or the alerts flag give " ?". Otherwise the degree sign is
        // always appended, whatever isDegreeSignHidden says, and no NaN test is made.
        if (!(mDewPoint.error == null && weather.hasData) || weather.hasAlertsFlag()) {
            suffix = " "+"?"
        } else {
            val v = UnitSystemManager.formatAspectWithUnit("temperature", mDewPoint.value, false)
            suffix = " $v" + "°"
        }
        return prefix + suffix
    }

    // ─── Visibility ──────────────────────────────────────────────────────────

    /**
     * Formats visibility.
     *
     * Special cases:
     *   - error or no data → "?"
     *   - unlimited        → "Unlimited"
     *   - < 2 000 m        → shown in feet or metres depending on current units
     */
    @JvmStatic
    fun formatVisibility(weather: WeatherState): String {
        val v = weather.visibilityData.visibility
        val str = LocaleManager.getString("Visibility")
        val str2: String
        if (v.error == null && weather.hasData) {
            if (v.unlimited) {
                str2 = LocaleManager.getString("Unlimited")
            } else {
                val distance = v.distance
                var distanceUnit = UnitSystemManager.currentSystem().getUnit("distance")
                // Below 2000, the distance switches to the smaller unit, miles to feet and km to
                // m, so 1500 with km units formats in metres; other units are kept.
                if (distance < 2000f) {
                    if ("mile" == distanceUnit) {
                        distanceUnit = "foot"
                    } else if ("km" == distanceUnit) {
                        distanceUnit = "m"
                    }
                }
                // The chosen unit is passed explicitly so the switch above applies to this call
                // only.
                str2 = UnitSystemManager.formatAspectWithUnit("distance", distance, true, distanceUnit)
            }
        } else {
            str2 = "?"
        }
        return "$str $str2"
    }
}
