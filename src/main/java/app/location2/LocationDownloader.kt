package app.location2

import location.GeoLocation

/**
 * Downloads the info of the place the device is at, for the location manager's geo location
 * monitor. One provider downloads itself (download), another hands the fix on (start).
 */
abstract class LocationDownloader {

    open fun download(location: GeoLocation, useCache: Boolean) {
        start(location, false)
    }

    open fun start(location: GeoLocation, isAnonymous: Boolean) {
    }

    open fun hasPendingLocation(): Boolean = isRunning()

    open fun isRunning(): Boolean = false

    abstract fun cancel()
}
