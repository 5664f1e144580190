/*
 * Adapts an Android Handler into a process-wide Executor singleton: each task is posted to the
 * handler's thread, and init must run before getInstance, which otherwise throws an Error.
 */
package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

class HandlerExecutor private constructor(private val handler: Handler) : Executor {
    override fun execute(task: Runnable) {
        handler.post(task)
    }

    companion object {
        private var instance: HandlerExecutor? = null

        fun getInstance(): HandlerExecutor {
            instance ?: throw Error("NOT initialized")
            return instance!!
        }

        fun init(handler: Handler) {
            instance = HandlerExecutor(handler)
        }
    }
}
