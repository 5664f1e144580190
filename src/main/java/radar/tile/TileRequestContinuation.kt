/*
 * A coroutine body that passes its captured TileParams to the controller's markTileLoading when
 * run.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope

internal class TileRequestContinuation(
    private val controller: TileOverlayController,
    private val tileParams: TileParams
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.markTileLoading(tileParams)
    }
}
