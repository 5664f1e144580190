package map.tiles

import android.graphics.RectF
import app.tiles.render.TileMath
import geo.GeoPoint
import map.core.MapProjection
import radar.tile.TileCoord

/**
 * Where a map tile lies on the screen: its north-west and south-east corners through the map's
 * projection.
 */
object TileScreenBounds {
    fun toScreenRect(projection: MapProjection, coord: TileCoord): RectF {
        val bounds = TileMath.tileBounds(coord.x, coord.y, coord.zoom)
        val northWest = projection.toScreenLocation(GeoPoint(bounds.north, bounds.west))
        val southEast = projection.toScreenLocation(GeoPoint(bounds.south, bounds.east))
        return RectF(northWest.x.toFloat(), northWest.y.toFloat(), southEast.x.toFloat(), southEast.y.toFloat())
    }
}
