/*
 * Serves tiles keyed by their x, y, z coordinates, making a debug tile through TileBitmaps on the
 * first request and caching its bytes for later requests; dispose empties the cache.
 */
package app.tiles

import app.tileoverlay.TileSource
import app.tiles.render.TileBitmaps
import tiles.TileCache

class CachedTileProvider : TileSource {
    companion object {
        /**
         * Example: x 3, y 5, z 2 gives the key "3, 5, 2".
         */
        private fun tileKey(x: Int, y: Int, z: Int): String =
            "$x, $y, $z"
    }

    private val cache = TileCache()

    override fun dispose() {
        cache.clear()
    }

    override fun getTile(x: Int, y: Int, z: Int): ByteArray {
        val key = tileKey(x, y, z)
        return cache.get<ByteArray>(key) ?: TileBitmaps
            .createDebugTile(x, y, z).also { cache.put(key, it) }
    }
}
