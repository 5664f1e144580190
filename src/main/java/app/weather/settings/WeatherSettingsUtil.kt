/*
 * Holds the location edited on a weather settings screen and writes provider and station choices
 * into its LocationInfo. setLocation or loadLocation must run first; until then
 * currentLocationInfo is null and the setters change nothing. Some methods apply the change to the
 * location and also notify the location manager and pulse its worker. Others only apply it or only
 * store it, as each method's flags decide.
 */
package app.weather.settings

import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherStation
import app.weather2.AppSettings
import astro.SolarPositionCalc
import geo.GeoPoint
import rs.core.print
import yo.lib.mp.model.YoModel

class WeatherSettingsUtil {
    private val locationManager
        get() = YoModel.locationManager

    var locationId: String? = null
        private set

    var currentLocationInfo: LocationInfo? = null
        private set
    var homeLocationInfo: LocationInfo? = null
        private set
    private val cacheHolder by lazy { createCacheHolder() }

    private fun createCacheHolder(): SolarPositionCalc {
        return SolarPositionCalc()
    }

    /**
     * Applies pending changes to the current location, then tells the location manager and pulses
     * its worker.
     */
    fun applySettings(): Unit {
        currentLocationInfo?.apply()
        locationManager.notifyLocationChanged()
        locationManager.pulseWorker()
    }

    /**
     * Uses the location's own forecast provider, or the default forecast provider when none is
     * set, and returns its display name or "" when there is none.
     */
    fun getForecastProviderId(): String {
        val providerId = getSettingValue("forecast")
        val providerId2 = AppSettings.getProviderNameFor("forecast", providerId?: AppSettings.getDefaultProvider("forecast"))
        return providerId2 ?: ""
    }


    fun getSettingValue(requestId: String): String? {
        return currentLocationInfo?.getProviderId(requestId)
    }

    /**
     * For "#home" with geolocation enabled, the live geolocation is used. Otherwise the stored
     * earth position is used, or (0, 0) when no location is set.
     */
    fun getLocationCoordinates(): GeoPoint {
        var lat = 0.0
        var lon = 0.0
        val location = currentLocationInfo
        if (locationManager.isGeoLocationEnabled && locationId == "#home") {
            val geoLocation = locationManager.geoLocation
            lat = geoLocation.latitude
            lon = geoLocation.longitude
        } else if (location != null) {
            lat = location.earthPosition.latitude
            lon = location.earthPosition.longitude
        }

        return GeoPoint(lat, lon)
    }

    fun loadLocation() {
        setLocation(locationManager.selectedLocationId)
    }

    /**
     * If no name is found, currentLocationInfo keeps its previous value; checkNotNull throws if
     * the id cannot be resolved.
     */
    fun setLocation(locationId: String) {
            this.locationId = locationId
            val b = locationManager
            val name = b.findLocationName(locationId)
            if (name != null) {
                this.currentLocationInfo = LocationCache.get(name)
            }
            val homeId = b.resolveId(locationId)
            homeLocationInfo = LocationCache.get(checkNotNull(homeId))
    }

    // True when the sun is below the horizon at the given time and place
    fun needsRefresh(l: Long, locationInfo: LocationInfo): Boolean {
        cacheHolder.setTime(l)
        val info = cacheHolder.getSunPosition(locationInfo.earthPosition)
        return info.elevation < 0
    }

    /**
     * "default" or "" clears the explicit provider. z also clears the station. z1 applies the
     * change and notifies the location manager; without it the change is only stored.
     */
    fun selectCurrentProvider(inputProviderId: String, z: Boolean, z1: Boolean) {
        var providerId: String? = inputProviderId
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        print("WeatherSettingsUtil", "onCurrentProviderSelected: ${providerId}, apply=${z1}")
        currentLocationInfo?.let {
            it.setProviderId("current", providerId)
            if (z) {
                it.setStation(null)
            }
            if (z1) {
                it.apply()
            }
        }
        if (z1) {
            locationManager.notifyLocationChanged()
            locationManager.pulseWorker()
        }
    }

    /**
     * Works like selectCurrentProvider for the "forecast" request, but it has no station to clear,
     * and z both applies and notifies.
     */
    fun selectForecastProvider(inputProviderId: String?, z: Boolean) {
        print("WeatherSettingsUtil", "onForecastProviderSelected: ${inputProviderId}, apply=${z}")
        var providerId: String? = inputProviderId
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        currentLocationInfo?.let {
            it.setProviderId("forecast", providerId)
            if (z) {
                it.apply()
            }
        }
        if (z) {
            locationManager.notifyLocationChanged()
            locationManager.pulseWorker()
        }
    }

    /**
     * The provider id is stored as given, without mapping "default". Even with z set, the location
     * is applied but the manager is not notified.
     */
    fun selectStation(providerId: String?, station: WeatherStation?, z: Boolean) {
        print("WeatherSettingsUtil", "onStationSelected: providerId=${providerId}, st=${station}, apply=${z}")
        currentLocationInfo?.let {
            it.setProviderId("current", providerId)
            it.setStation(station)
            if (z) {
                it.apply()
            }
        }
    }

    /**
     * Always applies the change, but never notifies the manager; clearing "current" also removes
     * the station.
     */
    fun clearSetting(request: String) {
        currentLocationInfo?.let {
            it.setProviderId(request, null)
            if (request == "current") {
                it.setStation(null)
            }
            it.apply()
        }
    }

    companion object

}
