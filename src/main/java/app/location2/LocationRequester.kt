package app.location2

/**
 * Downloads the info of a location by its id, for the location manager (its info downloader).
 */
abstract class LocationRequester {

    fun requestDownload(locationId: String, clientItem: String) {
        requestLocationInfo(locationId, clientItem)
    }

    open fun requestLocationInfo(locationId: String, clientItem: String) {
        requestInfo(locationId, clientItem)
    }

    open fun requestInfo(locationId: String, clientItem: String) {
    }
}
