package geo

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners.
 */
class GeoRegion(private val southWest: GeoPoint, private val northEast: GeoPoint) {

    fun southWest(): GeoPoint = southWest

    fun northEast(): GeoPoint = northEast

    /** True when the point lies inside the rectangle or on its edge. */
    fun contains(point: GeoPoint): Boolean =
        point.latitude >= southWest.latitude && point.latitude <= northEast.latitude &&
            point.longitude >= southWest.longitude && point.longitude <= northEast.longitude

    override fun toString() = "GeoRegion(southWest=$southWest, northEast=$northEast)"
}
