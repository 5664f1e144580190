package geo

/**
 * A point on the earth, in degrees.
 */
data class GeoPoint(val latitude: Double, val longitude: Double) {
    constructor(latitude: Float, longitude: Float) : this(latitude.toDouble(), longitude.toDouble())
}
