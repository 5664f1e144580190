/*
 * A coroutine body that calls the controller's performWhenIdle when run, ignoring the scope it
 * receives.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope

internal class RefreshContinuation(
    private val controller: TileOverlayController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.performWhenIdle()
    }
}
