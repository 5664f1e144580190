package location

import android.location.Location

/**
 * One fix of the device's position: degrees, altitude in metres (NaN when unknown), horizontal
 * accuracy in metres (NaN when unknown), the fix time (ms) and the provider that made it.
 */
class GeoLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val time: Long,
    val provider: String?
) {
    constructor(location: Location) : this(
        location.latitude,
        location.longitude,
        if (location.hasAltitude()) location.altitude else Double.NaN,
        if (location.hasAccuracy()) location.accuracy else Float.NaN,
        location.time,
        location.provider
    )

    override fun toString(): String {
        return "($latitude, $longitude), altitude=$altitude, accuracy=$accuracy, time=$time, provider=$provider"
    }
}
