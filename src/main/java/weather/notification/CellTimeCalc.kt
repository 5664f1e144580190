package weather.notification

import app.location2.LocationInfo
import app.time.TimeUtils
import forecast2.ForecastConfig

/**
 * The hour of the day a forecast timeline cell stands for: on another day the cells split the
 * day evenly from midnight; today the first cell is the location's current hour and the others
 * run from the config's start hour by its interval.
 */
object CellTimeCalc {
    @JvmStatic
    fun getCellHour(index: Int, config: ForecastConfig, today: Boolean, info: LocationInfo): Float {
        if (!today) {
            return (index * config.forecastCellInterval).toFloat()
        }
        if (index == 0) {
            return TimeUtils.getRealHourOfDay(TimeUtils.getTimeWithOffset(info.getTimeZone()))
        }
        return (config.forecastStartHour + (index - 1) * config.forecastCellInterval).toFloat()
    }
}
