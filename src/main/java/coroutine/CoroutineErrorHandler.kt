package coroutine

import kotlinx.coroutines.CoroutineExceptionHandler
import rs.core.severe
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The app's coroutine context element for uncaught errors: an exception a launched coroutine
 * doesn't catch is reported (severe) instead of crashing the app.
 */
object CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        severe(exception)
    }
}
