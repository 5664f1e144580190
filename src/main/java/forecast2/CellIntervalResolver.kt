/*
 * Builds a time window around one forecast cell, asks weatherIntervalsProvider for the weather
 * periods in it and returns the one AlertUtils.mostSevere picks, or null when the provider returns
 * none.
 */
package forecast2

import app.weather2.AlertUtils
import app.weather2.WeatherPeriod
import app.time.TimeUtils

class CellIntervalResolver {
    /**
     * Must be assigned before the first lookup.
     */
    lateinit var weatherIntervalsProvider: (Long, Long) -> List<WeatherPeriod>

    fun findWeatherIntervalForCell(cells: List<ForecastCell>, cellIndex: Int): WeatherPeriod? {
        val cell = cells[cellIndex]
        var hourTime = cell.millis
        if (TimeUtils.getMinute(hourTime) == 59) {
            hourTime += 1000
        }

        // The interval reaches halfway to the neighbouring cells; the last cell covers one hour
        val intervalStart = if (cellIndex == 0) {
            hourTime
        } else {
            // With the previous cell at 3:00 and this one at 6:00, the window starts at 4:30,
            // halfway back.
            hourTime - (hourTime - cells[cellIndex - 1].millis) / 2
        }

        val intervalEnd = hourTime + if (cellIndex == cells.size - 1) {
            3600000L
        } else {
            (cells[cellIndex + 1].millis - hourTime) / 2
        }

        val intervals = weatherIntervalsProvider(intervalStart, intervalEnd)
        if (intervals.isEmpty()) {
            return null
        }

        return AlertUtils.mostSevere(intervals)
    }
}
