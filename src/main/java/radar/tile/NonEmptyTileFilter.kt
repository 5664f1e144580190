/*
 * A TileCache filter that accepts only tiles whose data is not empty.
 */
package radar.tile

import tiles.TileCache
import tiles.TileData

class NonEmptyTileFilter internal constructor() : TileCache.Filter {
    override fun accept(tileData: TileData): Boolean {
        return !tileData.isEmpty()
    }
}
