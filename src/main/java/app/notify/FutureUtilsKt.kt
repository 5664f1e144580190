package app.notify

import com.google.common.util.concurrent.ListenableFuture
import app.analytics.Logger.ErrorLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

// Returns the future's result, or null when it was cancelled, failed or interrupted; the error is logged
fun ListenableFuture<*>.getFutureOrNull(): Any? {
    // Stays null on every caught failure, so a null result is indistinguishable from a future that
    // completed with null.
    var result: Any? = null
    try {
        result = get()
    } catch (e: CancellationException) {
        ErrorLogger.logException(e)
    } catch (e: ExecutionException) {
        ErrorLogger.logException(e)
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        ErrorLogger.logException(e)
    }
    return result
}
