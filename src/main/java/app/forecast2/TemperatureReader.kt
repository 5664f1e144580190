package app.forecast2

import app.weather2.WeatherPeriod

/**
 * The air temperature of a forecast period, or null when the period gives none.
 */
object TemperatureReader {
    fun read(period: WeatherPeriod): Float? {
        val temperature = period.data.temperature
        if (!temperature.isProvided() || temperature.value.isNaN()) return null
        return temperature.value
    }
}
