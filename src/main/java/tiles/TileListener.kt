package tiles

import radar.tile.TileParams

/**
 * Hears a tile load: when the tile is asked from the server and when its data is in.
 */
interface TileListener {
    fun onTileRequested(tileParams: TileParams)

    fun onTileLoaded(tileData: TileData)
}
