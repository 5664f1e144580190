/*
 * Supplies radar tile bytes to an overlay and tracks when a batch of requested tiles has finished.
 * getTile first checks whether to serve anything at all, then fetches TileData from the
 * TileLoader. It copies the resolved state into the TileStateStore and updates pendingTiles, which
 * markPending seeds. When the last pending key leaves the map, allLoadedCallback fires. Every
 * skipped request returns the same zero-length array.
 */
package radar.tile

import app.tileoverlay.TileSource
import debug.DebugFlags
import app.analytics.Logger
import rs.core.print
import tiles.TileLoader

class RadarTileProvider constructor(private val myTileRepository: TileLoader, private val myTimeMoment: RadarTimestamp, private val myApi: RadarApi, private val tileStateRegistry: TileStateStore, private var overlay: TileOverlayWrapper? = null) : TileSource {

    companion object {

    }

    private var tileListener: ((Throwable) -> Unit)? = null
    private var allLoadedCallback: (() -> Unit)? = null
    private var disposed = false
    private var loadingEnabled = true
    /**
     * Keys come from TileOverlayWrapper.buildKey. To match, markPending and getTile must build
     * them from the same coordinates, timestamp and api.
     */
    private val pendingTiles = LinkedHashMap<String, TileLoadState>()
    private val emptyTile = ByteArray(0)

    fun setTileListener(listener: ((Throwable) -> Unit)?) {
        this.tileListener = listener
    }

    fun markPending(items: List<TileCoord>) {
        for (coord in items) {
            val tile = TileParams(coord, myTimeMoment, myApi)
            pendingTiles[TileOverlayWrapper.buildKey(tile)] = TileLoadState.DEFAULT
        }
    }

    /**
     * This is read only when the overlay is invisible. With loading enabled, tiles still load for
     * an invisible overlay.
     */
    fun setLoadingEnabled(value: Boolean) {
        this.loadingEnabled = value
    }

    fun setAllLoadedCallback(callback: (() -> Unit)?) {
        this.allLoadedCallback = callback
    }

    override fun dispose() {
        disposed = true
    }

    fun setOverlay(overlay: TileOverlayWrapper?) {
        this.overlay = overlay
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        if (disposed) return emptyTile
        val params = TileParams(x, y, zoom, myTimeMoment, myApi)
        overlay?.let {
            if (it.getDetached()) {
                print("RadarTileProvider", "getTile: $params, skipping... Overlay removed!!!")
                return emptyTile
            }

            // An invisible overlay with loading disabled gets needsReset set. The skip is logged
            // only while that flag is still clear, so repeats stay quiet.
            if (!it.isOverlayVisible() && !loadingEnabled) {
                if (!it.getNeedsReset()) print("RadarTileProvider", "getTile: $params, skipping tile load. Overlay is invisible")
                it.setNeedsReset(true)
                return emptyTile
            }
        }
        overlay?.setIdle(false)
        // A request at the repository's minimum zoom is marked high resolution. Any lower zoom is
        // refused with the empty array.
        if (myTileRepository.getMinZoom() == zoom) {
            params.highRes = true
        } else if (zoom < myTileRepository.getMinZoom()) {
            print("RadarTileProvider", "getTile: WARNING, unsupported zoom level requested $zoom")
            return emptyTile
        }

        val tileData = myTileRepository.getTileData(params)
        if (DebugFlags.strictMode && tileData == null) error("getTile: tile data empty for $params")

        if (tileData == null) {
            Logger.error("RadarTileProvider", "getTile: tile data empty")
            return emptyTile
        }

        tileData.let {
            val state = it.resolveState()
            if (tileStateRegistry.getState(params) != state) {
                tileStateRegistry.setState(params, state)
            }

            // While any tile is pending, a LOADING tile is added to the map even if markPending
            // never listed it. A failed or done tile is removed. For example, after two coords are
            // marked, the first done tile leaves one key; the second empties the map and fires the
            // callback once. A finished tile that was not pending removes nothing and fires
            // nothing.
            if (pendingTiles.isNotEmpty()) {
                if (state == TileLoadState.LOADING) {
                    pendingTiles[TileOverlayWrapper.buildKey(params)] = state
                }

                if (pendingTiles.isNotEmpty()) {
                    if (state.isFailed() or state.isDone()) {
                        val key = TileOverlayWrapper.buildKey(params)

                        if (pendingTiles.remove(key) != null && pendingTiles.isEmpty()) {
                            allLoadedCallback?.invoke()
                        }
                    }
                }
            }
            val tileState = tileData.state
            val size = "${pendingTiles.size}"
            Logger.debug("RadarTileProvider", "getTile: $params state=$tileState, tileStateMapSize=$size")
        }
        return tileData.bytes
    }
}
