/*
 * Holds four weather states with parallel timestamps and an optional error, plus static helpers
 * mapping a state to a condition code and an hour to a part of the day.
 */
package yo.notification.rain

import rs.core.RsError
import app.time.TimeUtils
import app.weather2.WeatherState

class ForecastBuffer {

    /**
     * firstForecast is slot 0 of forecasts and lastForecast is slot 3.
     */
    var firstForecast: WeatherState?
        get() = forecasts[0]
        set(value) {
            forecasts[0] = value
        }

    val forecasts: Array<WeatherState?> = arrayOfNulls(4)

    var timestamps: LongArray = LongArray(4)
        private set

    var error: RsError? = null

    val lastForecast: WeatherState? get() = forecasts[3]

    /**
     * Replaces the array with a new zeroed one of the same size, so a reference obtained earlier
     * keeps its old values.
     */
    fun clearTimestamps() {
        timestamps = LongArray(timestamps.size)
    }

    companion object {
        /**
         * Condition codes: 1 rain, 2 hail, 3 bad weather, -1 none.
         */
        fun getConditionCode(weather: WeatherState): Int {
            val sky = weather.sky

            var code = -1
            if (sky.precipitation.isRain()) {
                code = 1
            } else if (sky.precipitation.isHail) {
                code = 2
            }

            // A thunderstorm overrides rain or hail, so the code becomes 3.
            if (sky.thunderstorm.isHave()) {
                code = 3
            }
            return code
        }

        /**
         * Hours 5–11 give 0, 12–16 give 1, 17–21 give 2, and 22–4 give 3; for example 16 gives 1
         * and 23 gives 3.
         */
        fun getDayPart(time: Long): Int {
            val hod = TimeUtils.getHour(time)
            return if (5 <= hod && hod < 12) 0
            else if (12 <= hod && hod < 17) 1
            else if (17 <= hod && hod < 22) 2
            else 3
        }
    }
}
