/*
 * Derives a TileLoadState from a TileData's flags: a loaded tile wins over error and loading, and
 * its tileParams.highRes picks the high- or low-resolution state.
 */
package radar.tile

import tiles.TileData

fun TileData.resolveState(): TileLoadState {
    return when {
        isLoaded() && tileParams.highRes -> TileLoadState.LOADED_HIGH_RES
        isLoaded() && !tileParams.highRes -> TileLoadState.LOADED_LOW_RES
        hasError() -> TileLoadState.ERROR
        isLoading() -> TileLoadState.LOADING
        else -> TileLoadState.DEFAULT
    }
}
