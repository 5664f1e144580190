package app.forecast2

import kotlin.math.abs

/**
 * A forecast interval's temperature ([temperature] at [time]) beside the temperature at the same
 * clock time a day earlier ([tomorrowTemperature] at [previousTime]), the value the leap is
 * measured against.
 */
class DailyForecast(
    val time: Long,
    val temperature: Float,
    val previousTime: Long,
    val tomorrowTemperature: Float,
) {
    fun difference(): Float = abs(temperature - tomorrowTemperature)

    /** The leap interval's time and temperature. */
    fun leapTime(): Long = time

    fun leapTemp(): Float = temperature

    /** The time and temperature a day earlier, the leap's base. */
    fun todayTime(): Long = previousTime

    fun todayTemp(): Float = tomorrowTemperature
}
