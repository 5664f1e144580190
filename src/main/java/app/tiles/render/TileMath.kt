package app.tiles.render

import geo.GeoPoint
import geo.GeoRegion
import radar.tile.TileCoord
import util.MathUtil
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

object TileMath {
    @JvmStatic
    fun findTileAt(geoPoint: GeoPoint, visibleRegion: GeoRegion, zoom: Int): TileCoord? {
        val range = tileRangeOf(visibleRegion, zoom)
        // x runs west to east and y north to south, matching how the bounds are stored.
        for (x in range.southWestTile.x..range.northEastTile.x) {
            for (y in range.northEastTile.y..range.southWestTile.y) {
                if (containsPoint(geoPoint, x, y, zoom)) {
                    return TileCoord(x, y, zoom)
                }
            }
        }
        // Null when the point is in none of the tiles covering the region.
        return null
    }

    private fun latLngToTile(lat: Double, lng: Double, zoom: Int): TileCoord {
        val n = 1 shl zoom
        val size = n.toDouble()

        var x = floor((lng + 180) / 360 * size).toInt()
        // Web Mercator row: at zoom 1, latitude 0 gives floor(0.5 * 2) = 1.
        var y = floor((1.0 - ln(tan(MathUtil.toRadians(lat)) + 1.0 / cos(MathUtil.toRadians(lat))) / PI) / 2 * size).toInt()

        // Ensure x and y are within the range [0, n-1]
        if (x < 0) x = 0
        if (x >= n) x = n - 1
        if (y < 0) y = 0
        if (y >= n) y = n - 1

        return TileCoord(x, y, zoom)
    }

    @JvmStatic
    fun tileRangeOf(mapRegion: GeoRegion, zoom: Int): TileBounds {
        val northEast = mapRegion.northEast()
        val southWest = mapRegion.southWest()

        val neTile = latLngToTile(northEast.latitude, northEast.longitude, zoom)
        val swTile = latLngToTile(southWest.latitude, southWest.longitude, zoom)

        return TileBounds(northEastTile = neTile, southWestTile = swTile)
    }

    private fun containsPoint(point: GeoPoint, x: Int, y: Int, z: Int): Boolean {
        val bounds: GeoBounds = tileBounds(x, y, z)
        val region = GeoRegion(
            GeoPoint(bounds.south, bounds.west), GeoPoint(bounds.north, bounds.east)
        )
        return region.contains(point)
    }

    class GeoBounds {
        var north: Double = 0.0
        var south: Double = 0.0
        var east: Double = 0.0
        var west: Double = 0.0
    }

    @JvmStatic
    fun tileBounds(x: Int, y: Int, z: Int): GeoBounds {
        val bounds = GeoBounds()
        bounds.north = tileLatitude(y, z)
        // Row y+1 lies further south, so its top edge is this tile's south edge.
        bounds.south = tileLatitude(y + 1, z)
        bounds.west = tileLongitude(x, z)
        bounds.east = tileLongitude(x + 1, z)
        return bounds
    }

    /**
     * Calculates the latitude of the top-left corner of a tile given its y-coordinate
     * and zoom level using the Web Mercator projection.
     *
     * @param y The y-coordinate (row) of the tile.
     * @param z The zoom level.
     * @return The latitude in degrees.
     */
    private fun tileLatitude(y: Int, z: Int): Double {
        // At y = 0, n = PI, giving about 85.05 degrees, the Mercator limit.
        val n: Double = PI - (2.0 * PI * y) / 2.0.pow(z.toDouble())
        return MathUtil.toDegrees(atan(sinh(n)))
    }

    /**
     * Calculates the longitude of the top-left corner of a tile given its x-coordinate
     * and zoom level using the Web Mercator projection.
     *
     * @param x The x-coordinate (column) of the tile.
     * @param z The zoom level.
     * @return The longitude in degrees.
     */
    private fun tileLongitude(x: Int, z: Int): Double {
        // At zoom 1, x = 1 gives longitude 0.
        return (x / 2.0.pow(z.toDouble())) * 360.0 - 180
    }

    /**
     * Converts a floating-point number to an integer.
     *
     *
     * This method truncates the decimal part of the float value.
     *
     * @param value The float value to be converted.
     * @return The integer representation of the float value.
     */
    @JvmStatic
    fun floatToInt(value: Float): Int {
        return value.toInt()
    }
}
