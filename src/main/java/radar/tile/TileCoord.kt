package radar.tile

/**
 * A map tile's column, row and zoom level (x grows eastward, y southward).
 */
data class TileCoord(val x: Int, val y: Int, val zoom: Int)
