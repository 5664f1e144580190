/*
 * Tracks the device's position through an assigned LocationService and turns it into LocationInfo
 * results for GeoLocationRequestTask listeners. A move over 500 meters, or a first fix, makes the
 * location manager's provider download location info, while smaller moves re-deliver the last info
 * at once. Results enter through locationInfoKnown, which updates the shared myGeoLocation and a
 * visited-ids history before notifying locationInfoSignal and listeners. The service runs while
 * listeners or unreleased acquireMonitoring calls exist and DeviceInfo allows it.
 * setLocationService must come first, because getLocationService throws until then.
 */
package app.location2

import yo.core.location.LocationManager
import app.json.JsonUtils
import app.weather2.AppSettings
import app.model.StoreConfig
import app.model.StoreType
import device.DeviceInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.task2.AndroidLocationRequestTask
import location.GeoLocation
import location.LocationService
import app.analytics.Analytics2
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.task.TaskEvent
import app.time.TimeUtils
import app.location2.GeoIdUtils.normalizeIdOrNull

/**
 * Monitors geolocation by using LocationService.
 * Delivers location info through callback that might be called multiple times in a row.
 */
class GeoLocationMonitor(
    private val locationManager: LocationManager
) {

    private var locationService: LocationService? = null
    private var isStarted: Boolean = false
    private var androidLocationRequestTask: AndroidLocationRequestTask? = null
    private var monitoringRequestCount: Int = 0
    private val listeners = ArrayList<GeoLocationRequestTask>()
    /**
     * These callbacks are held in fields so the same function instances given to connectFunction
     * in setLocationService are later given to disconnectFunction in releaseLocationService.
     */
    private val locationCallback: (GeoLocation?) -> Unit = { onLocationChanged(it) }
    private val errorCallback: (RsError) -> Unit = { onLocationError(it) }
    private val timeoutCallback: (Any?) -> Unit = { refreshLocationManager() }
    @JvmField
    val locationInfoSignal = FunctionSignal()
    /**
     * Ids are kept oldest first; locationInfoKnown moves a repeated id to the end and keeps at
     * most 50, so the last element is the newest.
     */
    val visitedLocationIds = ArrayList<String>()
    var lastLocationInfo: LocationInfo? = null
        private set


    /**
     * Passing the current service does nothing; a different one replaces the old service, which is
     * disconnected and released first.
     */
    fun setLocationService(service: LocationService) {
        if (locationService == service) return
        releaseLocationService()
        locationService = service
        service.locationSignal.connectFunction(locationCallback)
        service.errorSignal.connectFunction(errorCallback)
        service.timeoutSignal.connectFunction(timeoutCallback)
        locationManager.updateGeoLocationWatching()
    }


    private fun releaseLocationService() {
        locationService?.let {
            it.locationSignal.disconnectFunction(locationCallback)
            it.errorSignal.disconnectFunction(errorCallback)
            it.timeoutSignal.disconnectFunction(timeoutCallback)
            it.release()
        }
    }


    /**
     * If the service is running, the cached lastLocationInfo is delivered at once unless a
     * download is pending, whose result later comes through locationInfoKnown; if it is stopped,
     * updateMonitoring may start it.
     */
    fun addListener(task: GeoLocationRequestTask) {
        listeners.add(task)
        if (getLocationService().isRunning()) {
            val p = checkNotNull(locationManager.locationProvider)
            if (lastLocationInfo != null && !p.hasPendingLocation()) {
                task.onLocationResult(lastLocationInfo, null)
            }
        } else {
            updateMonitoring()
        }
    }


    fun removeListener(r: GeoLocationRequestTask?) {
        listeners.remove(r)
        updateMonitoring()
    }


    fun locationInfoKnown(lat: Double, lon: Double, alt: Double, acc: Float, info: LocationInfo) {
        val id = info.id
        // Example: history [A, B, C] with id B becomes [A, C, B]. The method throws
        // IllegalStateException when LocationCache has no entry for the id.
        val k = visitedLocationIds.indexOf(id)
        if (k != -1) visitedLocationIds.removeAt(k)

        visitedLocationIds.add(id)
        val maxVisitedLocationsCount = 50
        if (visitedLocationIds.size > maxVisitedLocationsCount) visitedLocationIds.removeAt(0)
        lastLocationInfo = info
        if (debug) print("locationInfoKnown(), id=$id, name=${info.name}")

        if (LocationCache.findInfo(id) == null) error("LocationInfo is null for locationId=$id")

        val lastGeoLocation = locationManager.myGeoLocation
        lastGeoLocation.setLatitudeLongitude(lat, lon)
        lastGeoLocation.altitude = alt
        lastGeoLocation.accuracy = acc

        val lastLocationName = normalizeIdOrNull(locationManager.findLocationName(id))
        val lastId = normalizeIdOrNull(lastGeoLocation.locationId)

        val lastGeoLocationName = normalizeIdOrNull(locationManager.findLocationName(lastGeoLocation.locationId))
        // On a city change, the previous city enters the recent list only if it was current for
        // over 2 hours (7,200,000 ms), e.g. first timestamp 0 and last 7,300,000. Its first
        // timestamp then restarts.
        if (lastGeoLocationName != lastLocationName) {
            if (lastGeoLocationName != null &&
                !TimeUtils.isUnset(lastGeoLocation.firstCityIdTimestamp) &&
                !TimeUtils.isUnset(lastGeoLocation.lastCityIdTimestamp) &&
                lastGeoLocation.lastCityIdTimestamp - lastGeoLocation.firstCityIdTimestamp > 2 * 60 * 60 * 1000L
            ) {
                locationManager.insertRecent(lastGeoLocationName)
            }

            lastGeoLocation.firstCityIdTimestamp = TimeUtils.now()
        }

        if (lastId != id) lastGeoLocation.locationId = id
        lastGeoLocation.lastCityIdTimestamp = TimeUtils.now()
        lastGeoLocation.flushDelta()

        locationInfoSignal.emit(null)

        // A copy is iterated so listeners may remove themselves during onLocationResult.
        for (t in ArrayList(listeners)) {
            t.onLocationResult(info, null)
        }
    }


    private fun onLocationChanged(location: GeoLocation?) {
        handleLocationChange(checkNotNull(location))
    }


    private fun handleLocationChange(gl: GeoLocation) {
        if (debug) print("GeoLocationMonitor.locationChange(), ${gl.latitude},${gl.longitude}, accuracy=${gl.accuracy}")
        val lastGeoLocation = locationManager.myGeoLocation
        // countryChanged is true for any move over 500 meters, or when no earlier coordinates
        // exist.
        val countryChanged = needDownloadLocationInfo(lastGeoLocation.latitude, lastGeoLocation.longitude, gl)
        if (countryChanged) {
            print("Significant location-change, ${gl.latitude},${gl.longitude}, accuracy=${gl.accuracy}" +
                ", distance=${Analytics2.getDistance(lastGeoLocation.latitude, lastGeoLocation.longitude, gl.latitude, gl.longitude)}")
        }

        val p = checkNotNull(locationManager.locationProvider)
        val hasPendingLocation = p.hasPendingLocation()

        // A small move extends the current city's duration and cancels any pending download
        // started for an earlier fix.
        if (!countryChanged) {
            lastGeoLocation.lastCityIdTimestamp = TimeUtils.now()
            if (hasPendingLocation) p.cancel()
        }

        // SimpleLocationInfoDownloader, for one, reports a successful download through
        // locationInfoKnown. Otherwise listeners get lastLocationInfo again, which can still be
        // null.
        if (countryChanged) {
            p.download(gl, false)
        } else {
            val tt = ArrayList<GeoLocationRequestTask>(listeners)
            for (t in tt) {
                t.onLocationResult(lastLocationInfo, null)
            }
        }
    }


    /**
     * NaN old coordinates give true; otherwise the distance in meters decides, e.g. 400 gives
     * false and 600 gives true.
     */
    private fun needDownloadLocationInfo(oldLatitude: Double, oldLongitude: Double, newLocation: GeoLocation): Boolean {
        val newLatitude = newLocation.latitude
        val newLongitude = newLocation.longitude
        var needDownload = true
        var distBetweenLocations: Double = 0.0
        if (!oldLatitude.isNaN() && !oldLongitude.isNaN()) {
            // Find distance between our last location and the new location
            distBetweenLocations = Analytics2.getDistance(oldLatitude, oldLongitude,
                newLatitude, newLongitude)

            // Download location info only when moved by more than 500 meters.
            needDownload = distBetweenLocations > 500

            if (debug && !LocationService.suppressLogs) {
                print("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$needDownload\n" +
                    "distance between location and last lastGeoLocation is ${distBetweenLocations} meters")
            }
        }
        return needDownload
    }


    private fun onLocationError(err: RsError) {
        notifyListenersError(err)
    }


    private fun notifyListenersError(err: RsError) {
        for (t in listeners.toTypedArray()) {
            t.onLocationResult(null, err)
        }
    }


    private fun refreshLocationManager() {
        locationManager.resumeUpdates()
    }


    /**
     * start or stop is called only when the running state differs from the need, e.g. no requests
     * and no listeners stop a running service.
     */
    private fun updateMonitoring() {
        val needMonitoring =
            (monitoringRequestCount != 0 || listeners.isNotEmpty()) &&
            DeviceInfo.isAllowed()

        if (debug) print("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")

        if (getLocationService().isRunning() == needMonitoring) return

        if (!needMonitoring) {
            getLocationService().stop()
        } else {
            getLocationService().start()
        }
    }


    /**
     * Pair each call with releaseMonitoring, which throws on an unmatched call. A stopped service
     * is not started here; an Android request task runs first, and updateMonitoring follows when
     * it finishes.
     */
    fun acquireMonitoring() {
        monitoringRequestCount++
        if (getLocationService().isRunning()) return
        if (androidLocationRequestTask != null) return

        startAndroidLocationRequest()
    }


    fun releaseMonitoring() {
        if (monitoringRequestCount == 0) error("monitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }


    private fun startAndroidLocationRequest() {
        if (androidLocationRequestTask != null) error("androidLocationRequestTask is already running")
        // A null task starts nothing and leaves the field null, so a later acquireMonitoring can
        // try again.
        androidLocationRequestTask = getLocationService().createAndroidRequestTask()
        val t = androidLocationRequestTask ?: return
        t.onFinishSignal.addFunctionDeferred { onAndroidLocationRequestFinished(it as TaskEvent) }
        t.start()
    }


    private fun onAndroidLocationRequestFinished(e: TaskEvent) {
        androidLocationRequestTask = null
        updateMonitoring()
    }


    /**
     * This acts on the service directly, bypassing updateMonitoring, and does nothing before a
     * service is assigned.
     */
    fun startLocationService() {
        locationService?.start()
    }


    fun stopLocationService() {
        locationService?.stop()
    }


    fun ids(): List<String> = visitedLocationIds

    /**
     * Writes one {"id": ...} object per id, oldest first, in the form readVisitedLocations reads
     * back.
     */
    fun writeVisitedLocations(parent: MutableList<JsonElement>) {
        for (e in visitedLocationIds) {
            val ob = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(ob, "id", e)
            parent.add(JsonObject(ob))
        }
    }


    /**
     * Replaces the history; a null array leaves it empty, and entries without an id are skipped.
     */
    fun readVisitedLocations(ar: JsonArray?) {
        visitedLocationIds.clear()
        if (ar == null) return

        for (i in 0 until ar.size) {
            val id = JsonUtils.getString(ar.get(i), "id") ?: continue
            visitedLocationIds.add(id)
        }

        if (AppSettings.visitedLocationsDebug) {
            print("visitedLocations read...")
            for (id in visitedLocationIds) {
                val li = LocationCache.findInfo(id)
                print("$id, ${li?.name}")
            }
        }
    }


    companion object {
        @JvmField
        var debug = false

        fun getProviderName(): String {
            return if (StoreConfig.storeType == StoreType.HUAWEI) "huawei_fused" else "google_fused"
        }
    }


    fun getLocationService(): LocationService {
        return locationService ?: throw NullPointerException("locationService is not assigned yet")
    }


    /**
     * lastLocationInfo becomes whatever LocationCache holds for the persisted id, possibly null,
     * and the id is appended to the history if absent.
     */
    fun restoreLastLocation() {
        val id = locationManager.myGeoLocation.locationId
        if (id != null) {
            lastLocationInfo = LocationCache.findInfo(id)
            if (!visitedLocationIds.contains(id)) visitedLocationIds.add(id)
        }
    }

}
