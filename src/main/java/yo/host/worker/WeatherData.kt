/*
 * Carries one weather observation and its location into and out of WorkManager Data under fixed
 * string keys, which ReportWeatherWorker reads back, filters and sends; toInputData and
 * fromInputData form a round trip.
 */
package yo.host.worker

import androidx.work.Data

class WeatherData {

    var weather: String = ""
    var holdForMs = 0L
    var utcObserved = 0L
    var lat = 0.0
    var lon = 0.0
    var altitude = 0.0
    /**
     * NaN marks an unknown accuracy; it is stored as NaN and then dropped by ReportWeatherWorker's
     * NaN filter.
     */
    var accuracy = Float.NaN
    var locationId: String? = null

    fun toInputData(): Data {
        val builder = Data.Builder()
            .putString("weather", this.weather)
            .putLong("utc_observed", this.utcObserved)
            .putDouble("lat", this.lat)
            .putDouble("lon", this.lon)
            .putDouble("altitude", this.altitude)
            .putFloat("accuracy", this.accuracy)
            .putLong(HOLD_FOR, this.holdForMs)
        // Left out when null; fromInputData then reads it back as null.
        if (this.locationId != null) {
            builder.putString("locationId", this.locationId)
        }
        return builder.build()
    }

    companion object {
        val HOLD_FOR = "holdFor"

        /**
         * Missing keys fall back to empty, zero or null, so a missing holdFor of 0 makes the
         * sender treat the data as expired.
         */
        fun fromInputData(data: Data): WeatherData {
            val weatherData = WeatherData()
            weatherData.weather = data.getString("weather") ?: ""
            weatherData.holdForMs = data.getLong(HOLD_FOR, 0L)
            weatherData.utcObserved = data.getLong("utc_observed", 0L)
            weatherData.lat = data.getDouble("lat", 0.0)
            weatherData.lon = data.getDouble("lon", 0.0)
            weatherData.altitude = data.getDouble("altitude", 0.0)
            weatherData.accuracy = data.getFloat("accuracy", 0f)
            weatherData.locationId = data.getString("locationId")
            return weatherData
        }
    }
}
