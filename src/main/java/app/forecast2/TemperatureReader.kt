package app.forecast2

import app.weather2.WeatherPeriod

/**
 * The temperature of a forecast interval, or null when the interval has none (NaN), as the
 * temperature leap check compares them.
 */
object TemperatureReader {
    fun read(interval: WeatherPeriod): Float? {
        val value = interval.data.temperature.value
        return if (value.isNaN()) null else value
    }
}
