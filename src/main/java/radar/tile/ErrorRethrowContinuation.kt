/*
 * A coroutine body that rethrows its stored throwable when run, so the failure is raised inside
 * the coroutine that runs it.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope

internal class ErrorRethrowContinuation(
    private val error: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        throw error
    }
}
