/*
 * A coroutine body that calls the controller's loadingCallback when run, and does nothing if none
 * is set.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope

internal class ListenerNotifyContinuation(
    private val controller: TileOverlayController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.loadingCallback?.invoke()
    }
}
