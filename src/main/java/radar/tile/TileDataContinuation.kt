/*
 * A coroutine body that hands its captured TileData to the controller's onTileDataLoaded when run.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope
import tiles.TileData

internal class TileDataContinuation(
    private val controller: TileOverlayController,
    private val tileData: TileData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.onTileDataLoaded(tileData)
    }
}
