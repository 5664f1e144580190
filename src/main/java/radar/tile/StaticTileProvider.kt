/*
 * Serves the same byte array for every tile coordinate and tells an optional listener the zoom of
 * each request; dispose has nothing to release.
 */
package radar.tile

import app.tileoverlay.TileSource

class StaticTileProvider(private val tileBytes: ByteArray) : TileSource {
    private var listener: ((Int) -> Unit)? = null

    fun setListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    override fun dispose() {

    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        listener?.invoke(zoom)
        return tileBytes
    }
}
