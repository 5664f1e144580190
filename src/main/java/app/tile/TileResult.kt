/*
 * Tile result bound to the tile parameters that produced it, with a readable summary.
 */
package app.tile

import radar.tile.TileParams

abstract class TileResult constructor(tileParams: TileParams) : TileBase() {
    val tileParams: TileParams

    init {
        this.tileParams = tileParams
    }

    override fun toString(): String {
        // hasData is false for both null and zero-length data.
        var data = getData() as ByteArray?
        var hasData = data != null && data.isNotEmpty()
        return tileParams.toString() + ", success=" + isSuccess() + ", hasData=" + hasData
    }
}
