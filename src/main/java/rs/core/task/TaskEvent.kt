/*
 * Event that carries a task and counts outstanding asynchronous responses, so that onComplete runs
 * only after dispatch and once every pending response has completed. Callers raise
 * pendingAsyncResponseCount and then call completeAsyncResponse once for each response. Whichever
 * of doDispatchComplete or the last completeAsyncResponse sees a zero count runs onComplete.
 */
package rs.core.task

import platform.ExecutionMode
import app.analytics.Logger
import rs.core.event.Event

open class TaskEvent(name: String) : Event(name) {
    var baseCount = 0
    var maxCount = 0
    var pendingAsyncResponseCount = 0
    var onComplete: ExecutionMode? = null
    var listener: ChangeListener? = null
    private var frozen = false

    private var targetValue: Any? = null

    val isFrozen: Boolean
        get() = frozen

    /**
     * The cast throws ClassCastException when target is not a Task2.
     */
    open val task: Task2
        get() = target as Task2

    /**
     * A target set here overrides the one from Event, and setting null falls back to super.target.
     */
    override var target: Any?
        get() {
            return targetValue ?: super.target
        }
        set(targetValue) {
            this.targetValue = targetValue
        }

    override fun doDispatchComplete() {
        if (onComplete != null && pendingAsyncResponseCount == 0) onComplete!!.run()
    }

    fun completeAsyncResponse() {
        // An unmatched call is only logged, and the count stays negative.
        if (--pendingAsyncResponseCount < 0) {
            Logger.instance.logException(IllegalStateException("this.pendingAsyncResponseCount=" + pendingAsyncResponseCount))
        }
        // if we've already been dispatched and we're the last response then dispatch the complete
        if (myIsDispatched && pendingAsyncResponseCount == 0) if (onComplete != null) onComplete!!.run()
    }

    fun freeze() {
        frozen = true
    }

    companion object EventNames {
        @JvmStatic
        val startType: String = "start"
        @JvmStatic
        val progressType: String = "progress"
        @JvmStatic
        val errorType: String = "error"
        @JvmStatic
        val finishType: String = "finish"

        @JvmStatic
        val labelChangeType: String = "labelChange"

        /**
         * The type of a new error event raised on a task for its child's error.
         */
        @JvmStatic
        fun createEmpty(): String = errorType
    }

    fun interface ChangeListener {
        fun onChange(value: Boolean, value2: Boolean)
    }
}
