/*
 * Assigns consecutive int codes to weather icon kinds when the object is initialized, and keeps a
 * name array indexed by those codes. The query helpers group the codes: isRain and isSnow cover
 * the light, regular and heavy variants. precipitationTypeOf collapses those variants to a base
 * type, and withIntensity and intensityOf convert between a base type and an intensity word.
 */
package app.weather2

import util.Interpolation
import rs.core.severe

/**
 * Standardizes weather icon names defined in weather data.
 */
object WeatherIconCodes {
    val clear: Int
    val fair: Int
    val partlyCloudy: Int
    val mostlyCloudy: Int
    val clearNight: Int
    val fairNight: Int
    val partlyCloudyNight: Int
    val mostlyCloudyNight: Int
    val cloudy: Int
    val lightRain: Int
    val rain: Int
    val heavyRain: Int
    val lightSnow: Int
    val snow: Int
    val heavySnow: Int
    val thunderstorm: Int
    val unsupported: Int
    private val dust: Int
    val fog: Int
    private val haze: Int
    private val smoke: Int
    val thickMist: Int
    val precipitationCloud: Int
    private val thunderCloud: Int
    private val lock: Int
    val snowAndRain: Int
    private var names: Array<String>? = null
    private val bounds: Int
    private var count = 0

    fun isRain(code: Int) = code == rain || code == lightRain || code == heavyRain

    /**
     * True for every rain and snow variant, thunderstorm and snowAndRain; all other codes give
     * false.
     */
    @JvmStatic
    fun isPrecipitation(code: Int): Boolean {
        return when {
            isRain(code) -> true
            isSnow(code) -> true
            code == thunderstorm -> true
            code == snowAndRain -> true
            else -> false
        }
    }

    private fun isSnow(code: Int) = code == snow || code == lightSnow || code == heavySnow

    /**
     * Each rain variant maps to rain and each snow variant maps to snow. thunderstorm and
     * snowAndRain map to themselves, and any other code gives -1.
     */
    fun precipitationTypeOf(code: Int): Int {
        when {
            code == snowAndRain -> return snowAndRain
            isRain(code) -> return rain
            isSnow(code) -> return snow
            code == thunderstorm -> return thunderstorm
        }
        return -1
    }

    /**
     * Example: rain with 'heavy' gives heavyRain, and heavySnow with 'regular' gives snow.
     * thunderstorm and snowAndRain have no variants, so they come back unchanged for any word but
     * 'regular', as does an unknown word. A code that is not precipitation is reported through
     * severe and returned as is.
     */
    fun withIntensity(c: Int, intensity: String): Int {
        val ptype = precipitationTypeOf(c)
        if (ptype == -1) {
            severe("Not a precipitation, type=$ptype, frameIndex=$c")
            return c
        }
        if (intensity == "regular") return ptype
        if (ptype == rain) {
            when {
                intensity == "light" -> return lightRain
                intensity == "heavy" -> return heavyRain
            }
        } else if (ptype == snow) {
            when {
                intensity == "light" -> return lightSnow
                intensity == "heavy" -> return heavySnow
            }
        }
        return c
    }

    /**
     * The reverse of withIntensity for rain and snow; every other code, thunderstorm included,
     * reads as 'regular'.
     */
    fun intensityOf(c: Int): String {
        when {
            c == lightSnow || c == lightRain -> return "light"
            c == heavySnow || c == heavyRain -> return "heavy"
            else -> return "regular"
        }
    }

    /**
     * Rain variants, thunderstorm and snowAndRain rank 5, snow variants rank 4 and all other codes
     * rank 0, so lightRain outranks heavySnow.
     */
    fun getPriority(iconCode: Int): Int {
        when {
            isRain(iconCode) -> return 5
            iconCode == thunderstorm -> return 5
            iconCode == snowAndRain -> return 5
            isSnow(iconCode) -> return 4
        }
        return 0
    }

    @JvmStatic
    fun mapOpacity(clouds: Float): Float {
        // NaN returns full opacity 1 without reaching Interpolation.map; other values go to it
        // with input bounds 0.35 and 0.8 and output bounds 0.5 and 1.0.
        if (clouds.isNaN()) return 1f
        return Interpolation.map(clouds, 0.35f, 0.8f, 0.5f, 1.0f)
    }

    init {
        // Each i++ yields the current value and then increments, so clear is 0, rain 10,
        // thunderstorm 15, snowAndRain 25 and bounds 26, which leaves count at 27. Reordering
        // these lines shifts every later code.
        var i = 0
        clear = i++
        fair = i++
        partlyCloudy = i++
        mostlyCloudy = i++
        clearNight = i++
        fairNight = i++
        partlyCloudyNight = i++
        mostlyCloudyNight = i++
        cloudy = i++
        lightRain = i++
        rain = i++
        heavyRain = i++
        lightSnow = i++
        snow = i++
        heavySnow = i++
        thunderstorm = i++
        unsupported = i++
        dust = i++
        fog = i++
        haze = i++
        smoke = i++
        thickMist = i++
        precipitationCloud = i++
        thunderCloud = i++
        lock = i++
        snowAndRain = i++
        bounds = i++
        count = i
        // names is indexed by code, so these strings must follow the same order as the assignments
        // above.
        var j = 0
        names = Array(count) { _ -> "" }
        names!![j++] = "clear"
        names!![j++] = "fair"
        names!![j++] = "partlyCloudy"
        names!![j++] = "mostlyCloudy"
        names!![j++] = "clear_night"
        names!![j++] = "fair_night"
        names!![j++] = "partlyCloudy_night"
        names!![j++] = "mostlyCloudy_night"
        names!![j++] = "cloudy"
        names!![j++] = "lightRain"
        names!![j++] = "rain"
        names!![j++] = "heavyRain"
        names!![j++] = "lightSnow"
        names!![j++] = "snow"
        names!![j++] = "heavySnow"
        names!![j++] = "thunderstorm"
        names!![j++] = "unsupported"
        names!![j++] = "dust"
        names!![j++] = "fog"
        names!![j++] = "haze"
        names!![j++] = "smoke"
        names!![j++] = "thickMist"
        names!![j++] = "precipitationCloud"
        names!![j++] = "thunderCloud"
        names!![j++] = "lock"
        names!![bounds] = "bounds"
    }
}
