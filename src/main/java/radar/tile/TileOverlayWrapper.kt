/*
 * Tracks one tile layer's visibility and loading progress on the map. onTileLoading and
 * onTileLoaded add and remove tiles in loadingTiles, a per-zoom map keyed by
 * TileKeyFactory.buildKey. They also flip loadedState, which observers can watch, so it stays
 * false exactly while a tile is pending; validate checks this after each call. A tile that
 * finishes while the overlay is shown sets needsReset, and the next show clears the layer's tile
 * cache. setOverlay must supply a layer before hide, show or reset, which otherwise fail through
 * checkNotNull.
 */
package radar.tile

import app.tileoverlay.TileLayer
import app.analytics.Logger
import rs.core.event.ObservableValue

class TileOverlayWrapper(
    private val id: String,
    loaded: Boolean
) {
    internal var overlay: TileLayer? = null

    private var shown = false

    private var detached = false

    internal var needsReset = false

    private var idle = true

    // Tiles that are still loading, grouped by zoom and keyed by "x_y_zoom"
    private val loadingTiles = mutableMapOf<String, MutableMap<String, TileParams>>()

    val loadedState = ObservableValue<Boolean>(true)

    init {
        loadedState.value = loaded
    }

    /**
     * The outer key is the zoom as a string, e.g. zoom 7 gives "7"; getOrPut creates the group on
     * first use.
     */
    private fun tileMapFor(params: TileParams): MutableMap<String, TileParams> = mapForKey(params.zoom.toString())

    private fun mapForKey(key: String): MutableMap<String, TileParams> =
        loadingTiles.getOrPut(key) { mutableMapOf() }

    private fun setOverlayVisible(visible: Boolean) {
        val overlay = checkNotNull(overlay)
        overlay.isVisible = visible
    }

    // The loaded flag must agree with whether any tile is still loading
    private fun validate() {
        if (!loadedState.value && !hasLoadingTiles()) {
            throw IllegalStateException("Validation failed for $id")
        }
        if (loadedState.value && hasLoadingTiles()) {
            throw IllegalStateException("Validation failed for $id")
        }
    }

    fun getOverlay(): TileLayer? {
        return overlay
    }

    fun hide() {
        Logger.debug("YoRadar::TileOverlayWrapper", "hide: $id")
        setOverlayVisible(false)
    }

    fun getDetached(): Boolean {
        return detached
    }

    fun hasLoadingTiles(): Boolean {
        return loadingTiles.values.any { it.isNotEmpty() }
    }

    fun getNeedsReset(): Boolean {
        return needsReset
    }

    fun getShown(): Boolean {
        return shown
    }

    fun isFullyLoaded(): Boolean = loadedState.value && !hasLoadingTiles()

    fun isOverlayVisible(): Boolean {
        return overlay?.isVisible ?: false
    }

    /**
     * Going through mapForKey inserts an empty group for a zoom not seen before, so this query has
     * that side effect.
     */
    fun isLayerEmpty(zoom: Int): Boolean {
        return mapForKey(zoom.toString()).isEmpty()
    }

    /**
     * Removes the layer from the map before dropping the reference; setOverlay(null) then leaves
     * detached true and needsReset false.
     */
    fun dispose() {
        shown = false
        detached = true
        overlay?.remove()
        setOverlay(null)
        idle = true
    }

    fun reset() {
        Logger.debug("YoRadar::TileOverlayWrapper", "reset: $id")
        checkNotNull(overlay).clearTileCache()
        needsReset = false
    }

    fun setIdle(idle: Boolean) {
        this.idle = idle
    }

    fun setNeedsReset(needsReset: Boolean) {
        this.needsReset = needsReset
    }

    fun onTileLoaded(params: TileParams) {
        idle = false
        val wasLoading = hasLoadingTiles()
        tileMapFor(params).remove(TileKeyFactory.buildKey(params))
        // Computed from the state before removal: if any tile was pending and the overlay is
        // shown, the cache is flagged for reset on the next show.
        val needReset = shown && wasLoading
        // Only the last pending tile flips loadedState back, so observers see one transition per
        // batch.
        if (!hasLoadingTiles() && !loadedState.value) {
            loadedState.value = true
            Logger.debug(
                "YoRadar::TileOverlayWrapper",
                "setTileLoaded: $params. All tiles loaded, needsReset=$needReset"
            )
        }
        if (needReset) {
            needsReset = true
        }
        validate()
    }

    fun onTileLoading(params: TileParams) {
        idle = false
        val tileMap = tileMapFor(params)
        val wasLoaded = loadedState.value
        // The same key replaces its entry, so repeated loading calls for one tile leave one entry
        // and need one onTileLoaded.
        tileMap[TileKeyFactory.buildKey(params)] = params
        if (wasLoaded) {
            Logger.debug(
                "YoRadar::TileOverlayWrapper",
                "setTileLoading: %s. Overlay loading ...",
                *arrayOf(params)
            )
        }
        loadedState.value = false
        validate()
    }

    /**
     * Any new layer, or null, counts as shown and starts with no pending reset.
     */
    fun setOverlay(tileLayer: TileLayer?) {
        needsReset = false
        shown = true
        overlay = tileLayer
        detached = tileLayer == null
    }

    fun show() {
        // Captured before reset() clears the flag.
        val needReset = needsReset
        val visible = isOverlayVisible()
        Logger.debug(
            "YoRadar::TileOverlayWrapper",
            "show: $id visible=$visible, needsReset=$needReset"
        )
        if (!visible) {
            setOverlayVisible(true)
            shown = true
        }
        if (needReset) {
            reset()
        }
    }

    override fun toString(): String {
        val loaded = loadedState.value
        val shown = this.shown
        val visible = isOverlayVisible()
        val tileMap = this.loadingTiles
        return "loaded=$loaded,shown=$shown,visible=$visible,loadingTileMap=$tileMap"
    }

    companion object TileKeyFactory {
        /**
         * Example: x=3, y=5, zoom=7 gives "3_5_7"; the zoom repeats the outer map key.
         */
        fun buildKey(tileParams: TileParams): String {
            return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}"
        }
    }
}
