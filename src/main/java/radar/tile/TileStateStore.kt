/*
 * Keeps each tile's load state in memory and blocks backward transitions. The key joins x, y,
 * zoom, the RadarTimestamp's toString (its label and isNow) and the API's layerId, so epochMillis
 * itself is not part of it. Unknown tiles read as DEFAULT.
 */
package radar.tile

import debug.DebugFlags
import app.analytics.ErrorReporter

class TileStateStore {
    private val stateByKey = HashMap<String, TileLoadState>()

    private fun key(tileParams: TileParams): String {
        return "${tileParams.x}, ${tileParams.y}, ${tileParams.zoom}, ${tileParams.timeMoment}, ${tileParams.api.layerId}"
    }

    fun getState(tileParams: TileParams): TileLoadState {
        return stateByKey[key(tileParams)] ?: TileLoadState.DEFAULT
    }

    fun setState(tileParams: TileParams, state: TileLoadState) {
        val key = key(tileParams)
        val current = stateByKey[key] ?: TileLoadState.DEFAULT
        // Setting the current state again does nothing; LOADED_LOW_RES may still move to LOADING
        // or LOADED_HIGH_RES.
        if (current == state) return
        // A loaded tile may not fall back to an earlier or failed state
        val invalid = when {
            current == TileLoadState.LOADED_HIGH_RES &&
                (state == TileLoadState.LOADING || state == TileLoadState.LOADED_LOW_RES || state == TileLoadState.DEFAULT) -> true
            current == TileLoadState.LOADED_LOW_RES &&
                (state == TileLoadState.DEFAULT || state == TileLoadState.ERROR) -> true
            current == TileLoadState.LOADED_HIGH_RES &&
                state == TileLoadState.ERROR -> true
            else -> false
        }
        // In debug builds a rejected change throws; otherwise it is reported and the stored state
        // is kept.
        if (invalid) {
            val message = "Invalid state change $current -> $state"
            if (DebugFlags.isDebug) {
                throw IllegalStateException(message)
            }
            ErrorReporter.report(IllegalStateException(message))
            return
        }
        stateByKey[key] = state
    }
}
