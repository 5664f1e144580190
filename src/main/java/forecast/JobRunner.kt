/*
 * Runs jobs as coroutines on the Default dispatcher, all launched from one scope that this runner
 * holds for its lifetime. Each launch carries a handler whose only action is printing the
 * exception's stack trace, and jobs run concurrently with no ordering between them.
 */
package forecast

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JobRunner {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val errorHandler = JobErrorHandler()

    fun runJob(job: () -> Unit) {
        scope.launch(errorHandler) {
            job()
        }
    }

    class JobErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

}
