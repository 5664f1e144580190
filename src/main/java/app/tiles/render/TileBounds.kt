/*
 * Holds the tiles at a region's north-east and south-west corners.
 */
package app.tiles.render

import radar.tile.TileCoord

class TileBounds(val northEastTile: TileCoord, val southWestTile: TileCoord)
