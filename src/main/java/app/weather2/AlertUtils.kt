/*
 * Orders weather periods and alert strings by fixed ranks. mostSevere chooses the period with the
 * strongest precipitation: hail ranks 3; the modes snowAndRain, hail and rain rank 2; anything
 * else ranks 1, and intensity breaks ties. The compare functions rank strings by their position in
 * the arrays, and isSevere and getIconName give the top two severities the alert icon.
 */
package app.weather2

import weather3.Precipitation

object AlertUtils {

    private val intensities = arrayOf("unknown", "light", "regular", "heavy")
    val severities = arrayOf("unknown", "minor", "moderate", "severe", "extreme")

    val eventTypes = arrayOf("flood", "fire", "frost", "wind",
            "rain", "snow", "mist",
            "storm", "thunderstorm", // is storm same as thunderstorm?
            "high_surf", "small_craft_advisory",
            "heat")

    /**
     * Null, or any mode not listed here (for example "snow"), yields 1.
     */
    @JvmStatic
    fun precipitationLevel(s: String?): Int {
        return when (s) {
            "snowAndRain" -> 2
            "hail" -> 2
            "rain" -> 2
            else -> 1
        }
    }

    /**
     * isHail is checked before the mode, so hail ranks above every mode-based level.
     */
    private fun alertRank(d: WeatherState): Int {
        return when {
            d.sky.precipitation.isHail -> 3
            else -> precipitationLevel(d.sky.precipitation.mode)
        }
    }

    @JvmStatic
    fun mostSevere(intervals: List<WeatherPeriod>): WeatherPeriod {
        // An empty list throws, and a single entry is returned without ranking.
        if (intervals.isEmpty())
            throw IllegalStateException("List empty")

        if (intervals.size == 1)
            return intervals[0]

        // Starting from the last entry means full ties return the last period. A candidate
        // replaces worst on a higher rank, or on an equal rank when worst has precipitation and
        // WeatherFormatter.compareIntensity returns a negative value. Example: ranks [2, 1, 1]
        // give the first entry, since its 2 beats the last entry's 1.
        var worst = intervals.last()

        for (a in intervals) {
            if (worst === a)
                continue

            val levelWorst: Int = alertRank(worst.data)
            val level2: Int = alertRank(a.data)
            val precipitation1: Precipitation = worst.data.sky.precipitation
            if (level2 == levelWorst) { // does this matter?
                if (precipitation1.isAnyPrecipitation()) {
                    // also consider intensity if the mode is the same
                    val intensityCompare = WeatherFormatter.compareIntensity(precipitation1.intensity, a.data.sky.precipitation.intensity)
                    if (intensityCompare < 0)
                        worst = a
                }
            }
            if (level2 > levelWorst) {
                worst = a
            }
        }
        return worst
    }

    /**
     * A string not in the array gets index -1 and sorts below "unknown". For example, "light"
     * against "heavy" gives -1.
     */
    fun compareIntensity(a: String, b: String): Int {
        val x = intensities.indexOf(a)
        val y = intensities.indexOf(b)
        if (x < y) return -1
        if (x > y) return 1
        return 0
    }

    /**
     * The ordering follows the severities array, so "moderate" against "minor" gives 1. Unlisted
     * strings rank lowest.
     */
    fun compareSeverity(a: String, b: String): Int {
        val x = severities.indexOf(a)
        val y = severities.indexOf(b)
        if (x < y) return -1
        if (x > y) return 1
        return 0
    }

    fun isSevere(severity: String) = severity == "extreme" || severity == "severe"

    /**
     * Null and every severity except "severe" and "extreme" fall back to the info icon.
     */
    fun getIconName(severity: String?): String {
        if (severity != null && isSevere(severity)) {
            return "alert_outline"
        }
        return "info_outline"
    }
}
