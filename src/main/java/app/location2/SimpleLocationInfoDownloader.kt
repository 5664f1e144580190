/*
 * Downloads location info for the latest reported coordinates, one LocationInfoLoadTask at a time,
 * and reports each success to the location manager's geoLocationWatcher through locationInfoKnown.
 * pendingLocation holds the coordinates until success or cancel; a newer download replaces it and
 * cancels the running task. While offline, the request waits for a network change. A failed task
 * is retried through RetryHandler, which calls back into startPendingDownload.
 */
package app.location2

import app.net.NetworkMonitor
import app.model.StoreConfig
import location.GeoLocation
import retry.RetryHandler
import rs.core.print
import rs.core.task.TaskEvent

/**
 * Wrapper for LocationInfoLoadTask, which performs location info download.
 * Supports connection monitoring and automatic retries.
 */
class SimpleLocationInfoDownloader(
    private val sourceName: String
) : LocationDownloader() {

    private var task: LocationInfoLoadTask? = null
    private var pendingLocation: GeoLocation? = null
    private val retryCallback: () -> Unit = { onRetry() }
    private val retryHandler = RetryHandler(retryCallback).apply {
        name = "SimpleLocationInfoDownloader"
        setRetryOnConnect(true)
    }


    override fun hasPendingLocation(): Boolean {
        return pendingLocation != null
    }


    override fun download(location: GeoLocation, useCache: Boolean) {
        print("SimpleLocationInfoDownloader.download(), (${location.latitude}, ${location.longitude})")
        pendingLocation = location
        task?.let { t -> if (t.isRunning()) t.cancel() }
        // Subscribing before the connectivity check lets an offline request start later from
        // onConnectionChange; the subscription is removed only by finish, through cancel.
        NetworkMonitor.networkChangeEvent.add(::onConnectionChange)
        if (!NetworkMonitor.isConnected()) return

        // Only this first attempt uses useCache; reconnects and retries always build the task with
        // false.
        val t = createLoadTask(location, useCache)
        t.setOnFinishCallbackFun(::onTaskFinish)
        t.start()
        task = t
    }


    /**
     * Stops the task, any scheduled retry and the network subscription, and clears the pending
     * location.
     */
    override fun cancel() {
        task?.cancel()
        task = null
        finish()
    }


    private fun retry() {
        retryHandler.retry()
    }


    private fun onRetry() {
        print("SimpleLocationInfoDownloader.onRetry()")
        checkNotNull(pendingLocation)
        startPendingDownload()
    }


    private fun onConnectionChange() {
        reconnectIfNeeded()
    }


    private fun reconnectIfNeeded() {
        if (GeoLocationMonitor.debug) print("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=${NetworkMonitor.isConnected()}")
        if (!NetworkMonitor.isConnected()) return
        val p = hasPendingLocation()
        if (p) startPendingDownload()
    }


    private fun startPendingDownload() {
        task?.let { t -> if (t.isRunning()) t.cancel() }
        val pl = pendingLocation ?: error("pendingLocation is null")
        val t = createLoadTask(pl, false)
        t.setOnFinishCallbackFun(::onTaskFinish)
        t.start()
        task = t
    }


    private fun onTaskFinish(e: TaskEvent?) {
        handleTaskFinish(checkNotNull(e))
    }


    private fun handleTaskFinish(e: TaskEvent) {
        val t = e.task as LocationInfoLoadTask
        print("SimpleLocationInfoDownloader.onTaskFinish()")
        // An errored task keeps pendingLocation and schedules a retry. A cancelled one, e.g. one
        // replaced by a newer download, does nothing. Only success clears pendingLocation.
        if (t.error != null) {
            print("error=${t.error}")
        } else if (t.isCancelled) {
            print("cancelled")
        } else if (t.isSuccess) {
            val store = StoreConfig.getLocationManager().geoLocationWatcher
            val li = checkNotNull(t.getLocationInfo())
            // Coordinates come from the request, which stores them as Float, so they carry Float
            // precision rather than the original Double.
            store.locationInfoKnown(t.getRequest().latitude.toDouble(), t.getRequest().longitude.toDouble(), t.altitude, t.accuracy,  li)
            pendingLocation = null
        }

        if (t.error != null) {
            checkNotNull(pendingLocation)
            retry()
        }
    }


    private fun finish() {
        print("SimpleGeoLocationInfoDownloader.finish()")
        retryHandler.cancel()
        NetworkMonitor.networkChangeEvent.remove(::onConnectionChange)
        pendingLocation = null
        task = null
    }


    private fun createLoadTask(location: GeoLocation, useCache: Boolean): LocationInfoLoadTask {
        val request = Location2(location.latitude.toFloat(), location.longitude.toFloat())
        request.label = sourceName
        val t = LocationInfoLoadTask(request)
        t.setSkipServer(true)
        t.altitude = location.altitude
        t.accuracy = location.accuracy
        t.useCache = useCache
        t.name = "LocationInfoLoadTask from SimpleLocationInfoDownloader"
        return t
    }

}
