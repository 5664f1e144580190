/*
 * A coroutine body that acts only when loopCount is non-zero and the controller's loadingStarted
 * flag is set. It then clears the flag and launches onLoaded in a new coroutine on the
 * controller's scope.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.analytics.Logger

internal class LoadTilesContinuation(
    private val loopCount: Int,
    private val controller: TileOverlayController,
    private val onLoaded: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (loopCount != 0 && controller.loadingStarted) {
            Logger.debug("YoRadar::TileOverlayController", "loading tiles started")
            // Clearing the flag before launching means later runs skip onLoaded until the flag is
            // set again.
            controller.loadingStarted = false
            controller.scope.launch { onLoaded() }
        }
    }
}
