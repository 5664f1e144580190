/*
 * Describes one weather station entry for a provider, with optional distance, coordinates and a
 * WeatherStation record. getDistanceText turns the stored distance into a localized label.
 * isAerisSupported answers from a value computed once from providerId and stationInfo.
 */
package app.weather.settings

import app.core.UnitSystemManager
import app.locale.LocaleManager
import app.location2.WeatherStation

class StationItem : BaseWeatherItem {
    public var description: String? = null

    /**
     * NaN means the distance is unknown; getDistanceText then returns an empty string.
     */
    public var distance: Float = Float.NaN

    public var isPrimary: Boolean = false

    public var latitude: Double = 0.0

    public var longitude: Double = 0.0
    public val providerId: String
    public var isSelected2: Boolean = false
    public var label: String = ""

    public var stationInfo: WeatherStation?

    private val aerisSupported by lazy { computeAerisSupport() }

    public constructor(
        id: String,
        name: String,
        providerId: String,
        stationInfo: WeatherStation?
    ) : super(
        WeatherItemType.TYPE_STATION,
        id,
        name,
        null
    ) {
        this.providerId = providerId
        this.stationInfo = stationInfo
    }

    public fun getDistanceText(): String {
        if (distance.isNaN()) {
            return ""
        }
        // The distance is multiplied by 1000 before formatting, so 2.5 is passed as 2500.
        val distanceText = UnitSystemManager.formatAspectWithUnit("distance", distance * 1000, true)
        return LocaleManager.getString("Distance") + " - " + distanceText
    }

    override fun toString(): String {
        return super.toString() + ": " + id + "/" + providerId
    }

    public fun isAerisSupported(): Boolean {
        return aerisSupported
    }

    /**
     * Returns true only for the "aeris" provider with a station that is a network station and for
     * which isValidId returns false.
     */
    private fun computeAerisSupport(): Boolean {
        if ("aeris" != providerId) {
            return false
        }
        val station = stationInfo ?: return false
        if (!station.isNetworkStation()) {
            return false
        }
        if (station.isValidId()) {
            return false
        }
        return true
    }
}
