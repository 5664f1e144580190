/*
 * Checks TileMath's Web Mercator tile arithmetic on a point and a small region around New York:
 * which tile holds a point at a zoom, which tiles a region spans, and each tile's bounds in
 * degrees. Tiles are indexed with x growing eastward and y growing southward, so zoom z has 2^z
 * columns, each 360 / 2^z degrees wide.
 */
package app.tiles.render

import geo.GeoPoint
import geo.GeoRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import radar.tile.TileCoord

/**
 * The radar's tile coordinates: Web Mercator tiles, x west to east and y north to south.
 */
class TileMathTest {
    private val newYork = GeoPoint(40.7128, -74.0060)
    private val aroundNewYork = GeoRegion(GeoPoint(39.0, -76.0), GeoPoint(42.0, -72.0))

    @Test
    fun findsTheTileAPointIsIn() {
        // At zoom 6 a column is 5.625 degrees wide, and longitude -74.006 gives (-74.006 + 180) /
        // 5.625 ≈ 18.85, so x is 18.
        assertEquals(TileCoord(18, 24, 6), TileMath.findTileAt(newYork, aroundNewYork, 6))
        assertEquals(TileCoord(0, 0, 0), TileMath.findTileAt(newYork, aroundNewYork, 0))
    }

    @Test
    fun noTileForAPointOutsideTheRegion() {
        // A point outside the region yields null even though it falls in some tile at this zoom.
        assertNull(TileMath.findTileAt(GeoPoint(10.0, 10.0), aroundNewYork, 6))
    }

    @Test
    fun rangeOfARegionRunsFromItsSouthWestToItsNorthEastTile() {
        val range = TileMath.tileRangeOf(aroundNewYork, 6)
        assertEquals(TileCoord(18, 24, 6), range.southWestTile)
        // The northeast tile has the smaller y because y grows southward.
        assertEquals(TileCoord(19, 23, 6), range.northEastTile)
    }

    @Test
    fun tileBoundsHoldThePointAndMeetTheirNeighbours() {
        val b = TileMath.tileBounds(18, 24, 6)
        assertEquals(-78.75, b.west, 1e-9)
        assertEquals(-73.125, b.east, 1e-9)
        assertEquals(40.9799, b.north, 1e-4)
        assertEquals(36.5979, b.south, 1e-4)
        assertTrue(newYork.latitude < b.north && newYork.latitude > b.south)
        assertTrue(newYork.longitude > b.west && newYork.longitude < b.east)

        assertEquals(b.east, TileMath.tileBounds(19, 24, 6).west, 1e-9)
        assertEquals(b.south, TileMath.tileBounds(18, 25, 6).north, 1e-9)
    }

    @Test
    fun theSingleTileOfZoomZeroIsTheWholeMercatorWorld() {
        val b = TileMath.tileBounds(0, 0, 0)
        assertEquals(-180.0, b.west, 1e-9)
        assertEquals(180.0, b.east, 1e-9)
        assertEquals(85.0511, b.north, 1e-4)
        assertEquals(-85.0511, b.south, 1e-4)
    }
}
