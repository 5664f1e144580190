package app.location2

import app.weather.PendingChanges as LocationWeatherDelta

/**
 * What changed in a Location3 since its last change event: set while the changes happen and sent
 * as the delta of one DeltaEvent.
 */
class LocationDelta {
    var allChanged = false
    var switched = false
    var homeChanged = false
    var infoChanged = false
    var weather: LocationWeatherDelta? = null

    override fun toString(): String {
        return "all=$allChanged, switched=$switched, home=$homeChanged, info=$infoChanged, weather=${weather != null}"
    }
}
