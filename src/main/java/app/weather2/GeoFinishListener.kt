/*
 * Decides which weather record to report once a cache load for a stored geo-location finishes. It
 * measures the distance from that location to the home location taken from LocationCache. If the
 * distance is not below AppSettings' maximum, the callback gets null. If the cached record is
 * updated and has weather, the callback gets that record. Otherwise AppSettings.resolveGeo runs
 * with one fewer retry, and resolve chooses between the cached record and the server's record.
 */
package app.weather2

import app.analytics.Analytics2
import app.location2.LocationCache
import app.location2.LocationInfo
import app.analytics.Logger
import app.model.StoreConfig
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord

class GeoFinishListener(private val task: WeatherCacheLoadTask, private val location: LocationInfo, private val callback: (WeatherRecord?) -> Unit, private val geoId: String, private val retries: Int) : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        val record = task.getRecord()
        val point = location.earthPosition
        val homeId = StoreConfig.getLocationManager().getHomeLocationId()
        val home = LocationCache.get(homeId)
        // A missing home entry throws here, before any callback runs, so the callback is never
        // invoked for this load.
        if (home == null) throw IllegalStateException(homeId + " not found in LocationInfoCache")
        val homePoint = home.earthPosition
        val distance = Analytics2.getDistance(point.latitude, point.longitude, homePoint.latitude, homePoint.longitude)
        val appSettings = AppSettings
        val maxDistance = appSettings.getMaxDistance()
        // The test is strict, so a distance exactly equal to the maximum is rejected with null.
        val distanceOk = distance < maxDistance
        val recordUpdated = record != null && record.isUpdated()
        val recordOk = record != null && record.hasWeather
        if (AppSettings.verbose) {
            print("cacheLoadTask.onFinishCallback" + ", old geo-location" + ", name=" + location.name + ", id=" + location.id + ", distance=" + distance / 1000.0f + ", insideRadius=" + distanceOk + ", record=" + (if (record != null) "ok" else "na") + ", isExpired=" + (record != null && record.isExpired()) + ", isUpdated=" + (if (record != null) recordUpdated else "null") + ", isWeatherLoaded=" + (if (record != null) recordOk else "null") + ", home name=" + home.name)
        }
        if (!distanceOk) {
            callback.invoke(null as WeatherRecord?)
            return
        }
        if (recordOk && recordUpdated) {
            callback.invoke(record)
            return
        }
        // The count passed on is retries minus one; this class does not itself check whether it
        // has reached zero.
        appSettings.resolveGeo(geoId, retries - 1) { serverRecord: WeatherRecord? ->
            resolve(callback, record, serverRecord)
        }
    }


    /**
     * Picks in this order: an updated server record, an unexpired cached record, an unexpired
     * server record, then any cached record. A non-updated pick also needs a download time. An
     * unexpired record without one is logged and skipped, and the choice falls to the next option.
     */
    private fun resolve(callback: (WeatherRecord?) -> Unit, record: WeatherRecord?, serverRecord: WeatherRecord?) {
        if (serverRecord != null && serverRecord.isUpdated()) {
            callback.invoke(serverRecord)
            return
        }
        if (record != null && !record.isExpired()) {
            if (record.getDownloadTime() != null) {
                callback.invoke(record)
                return
            }
            Logger.recordException(IllegalStateException("record.getDownloadTime() is null"))
        }
        if (serverRecord != null && !serverRecord.isExpired()) {
            if (serverRecord.getDownloadTime() != null) {
                callback.invoke(serverRecord)
                return
            }
            Logger.recordException(IllegalStateException("record.getDownloadTime() is null"))
        }
        // Last resort: the cached record, even if expired, when it has a download time. An expired
        // server record is never chosen here.
        if (record?.getDownloadTime() != null) callback.invoke(record)
        else callback.invoke(null as WeatherRecord?)
    }
}
