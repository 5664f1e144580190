/*
 * Loads the user weather JSON from the disk cache with auto cleanup on, and passes the parsed
 * object to AppSettings.locationSource.
 */
package weather2

import app.json.JsonDiskLoadTask
import app.weather2.AppSettings
import kotlinx.serialization.json.JsonObject

class UserWeatherCache : JsonDiskLoadTask("cache://weather/user_weather.json") {
    init {
        setAutoCleanup(true)
    }

    override fun onJsonReady(json: JsonObject) {
        AppSettings.locationSource.load(json)
    }
}
