/*
 * Requests location info by passing each id and client item to
 * DownloadLocationInfoWorker.download2.
 */
package app.host.load

import app.location2.LocationRequester
import yo.host.worker.DownloadLocationInfoWorker

class LocationInfoDownloader : LocationRequester() {
    override fun requestInfo(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.download2(locationId, clientItem)
    }
}
