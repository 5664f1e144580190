/*
 * Adapts LocationDownloader to DownloadGeoLocationInfoWorker: start keeps the location and queues
 * a download of its coordinates, altitude and accuracy, and cancel passes straight to the worker.
 */
package app.host.load

import location.GeoLocation
import app.location2.LocationDownloader
import yo.host.worker.DownloadGeoLocationInfoWorker

class GeoLocationSync : LocationDownloader() {
    private var location: GeoLocation? = null

    override fun cancel() {
        DownloadGeoLocationInfoWorker.cancel()
    }

    override fun start(location: GeoLocation, isAnonymous: Boolean) {
        this.location = location
        DownloadGeoLocationInfoWorker.download(location.latitude, location.longitude, location.altitude, location.accuracy, "wlid")
    }

    /**
     * Stays false until start has been called on this instance, even while the worker is busy.
     */
    override fun isRunning(): Boolean {
        return DownloadGeoLocationInfoWorker.isDownloading && this.location != null
    }
}
