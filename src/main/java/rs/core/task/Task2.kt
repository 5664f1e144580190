/*
 * Drives a unit of work through start, an optional error-and-retry round, cancel and finish, and
 * reports each stage through signals and one-shot callbacks. Subclasses supply doStart and may
 * override doCancel, doFinish, doNeed, doRetry and doDispose. start calls doStart only when need
 * holds. A run ends through done, cancel or errorFinish, which all lead to finish, the last
 * possibly after an ERROR event round trip. isInsideStart marks the time inside doStart, so a
 * finish there still emits START first and a dispose requested then waits until start returns.
 */
package rs.core.task

import runtime.Clock
import debug.DebugFlags
import platform.ExecutionMode
import app.analytics.Logger
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.thread.ThreadController

/**
 * Abstract class that represents some action.
 *
 * It supports the cancellation of the task (via [cancel] method).
 * It has the error reporting model and the progress reporting model.
 * Child tasks can be attached via [addChild] method.
 */
abstract class Task2  {

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"

        @JvmField
        var BENCH_ALL_TASKS_TIME = false

        private fun invokeWithSuccess(callback: (Boolean) -> Unit, task: Task2) {
            callback.invoke(task.isSuccess)
        }

        /**
         * Return true if task is null or finished. False otherwise.
         */
        fun isNullOrFinished(task: Task2?): Boolean {
            return task == null || task.isFinished
        }

        /**
         * A null task counts as success. Otherwise the callback gets isSuccess, either now or when
         * the task finishes, so a cancelled or failed task yields false.
         */
        fun runWhenFinishedOrNow(task: Task2?, callback: (Boolean) -> Unit) {
            if (task == null) {
                callback.invoke(true)
                return
            }
            task.runWhenFinished { task ->  invokeWithSuccess(callback, task) }
        }
    }

    /**
     * Completion hook for the ERROR event built in retranslateOnError. If the parent's event is
     * frozen, it freezes the child's event too, then completes the async response counted on the
     * child's event.
     */
    class RetranslateRunnable(val eventTo: TaskEvent, val eventFrom: TaskEvent) : ExecutionMode {
        override fun run() {
            if (eventTo.isFrozen) {
                eventFrom.freeze()
            }
            eventFrom.completeAsyncResponse()
        }
    }

    /**
     * Passes retry or finish requests made on a forwarded error event to the child's event
     * listener. checkNotNull throws IllegalStateException if that event has no listener.
     */
    class RetryCallbackDelegate(val eventFrom: TaskEvent) : TaskEvent.ChangeListener {
        override fun onChange(isForceRetry: Boolean, isRecursive: Boolean) {
            checkNotNull(eventFrom.listener).onChange(isForceRetry, isRecursive)
        }
    }

    /**
     * Completion hook for the ERROR event from handleError. The task finishes unless a receiver
     * froze the event or the task is no longer running.
     */
    class FinishIfRunning(val event: TaskEvent, val task: Task2)
        : ExecutionMode {
            override fun run() {
                if (!event.isFrozen && task.isRunning) task.finish()
            }
    }

    /**
     * Interface to subscribe to the finish event.
     */
    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    /**
     * Every assignment emits LABEL_CHANGE, even when the value is unchanged.
     */
    var label: String? = null
        set(value) {
            field = value
            val event = TaskEvent(TaskEventType.LABEL_CHANGE)
            event.target = this
            onLabelChangeSignal.emit(event)
        }
    var units: Int = 0
        protected set
    var totalUnits: Int = 0
        protected set
    @JvmField
    var onErrorSignal = FunctionSignal()
    @JvmField
    var onStartSignal = FunctionSignal()
    @JvmField
    var onProgressSignal = FunctionSignal()
    @JvmField
    var onLabelChangeSignal = FunctionSignal()
    @JvmField
    var onFinishSignal = FunctionSignal()
    @JvmField
    var onFinishCallback: FinishCallback? = null
    @set:JvmName("setOnFinishCallbackFunValue")
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    var parent: Task2? = null
    /**
     * Used for logging and debugging.
     */
    @set:JvmName("setNameValue")
    var name: String? = null
    /**
     * Creating an Exception records the stack trace at construction, so this shows where the task
     * was built.
     */
    var constructionStack: Exception = Exception()
    /**
     * Where the task that made this one was created, for tracing an error back to it.
     */
    val parentConstructionStack: Exception?
        get() = parentStack
    private var parentStack: Exception? = null
    var progressable = true
    var startMs: Long = 0
        private set
    /**
     * Chosen once, at construction: the clock's current controller if there is one, otherwise the
     * default.
     */
    var threadController: ThreadController = Clock.threadControllerOrNull() ?: Clock.defaultThreadController()
        protected set

    /**
     * Snapshot of need taken in start. While it is false, the run skips doStart and doFinish but
     * still emits START, FINISH and the finish callbacks.
     */
    protected var isNeed = true

    /**
     * Lets start run again on a task that has already been started, without recording or throwing
     * the restart error.
     */
    var isRestartAllowed = false
    /**
     * True if was cancelled.
     */
    @get:JvmName("isCancelledValue")
    var isCancelled = false
        protected set

    /**
     * True if was started and not finished.
     */
    @get:JvmName("isRunningValue")
    var isRunning = false
        protected set
    @get:JvmName("isFinishedValue") @set:JvmName("setFinishedValue")
    var isFinished = false
        protected set
    var error: RsError? = null
        protected set
    var errorEvent: TaskEvent? = null
        protected set

    var userCanRetryAfterError: Boolean = false
    var userCanCancel: Boolean = false

    val uin: Int by lazy { hashCode() }

    /**
     * Attached as the listener of FINISH and ERROR events. A force request retries only when an
     * error is set, and passes isRecursive on as retry's isForced. Any other request finishes the
     * task unless it has already finished.
     */
    val errorRetryCallback = object : TaskEvent.ChangeListener {
        override fun onChange(isForceRetry: Boolean, isRecursive: Boolean) {
            if (isForceRetry) {
                if (error == null) {
                    print("Task.retry() skipped, task=" + this@Task2)
                    return
                }
                retry(isRecursive)
            } else {
                if (!isFinished)
                    finish()
            }
        }
    }

    /**
     * When false, cancel throws IllegalStateException, and so does dispose on a running task.
     */
    @set:JvmName("setCancellableValue")
    var isCancellable = true
    var isLogEnabled: Boolean = false
    /**
     * Set when dispose is called during doStart; start then disposes after doStart returns.
     */
    private var isDisposePending: Boolean = false
    protected var isDisposed: Boolean = false

    /**
     * True if this Tasks is started and executing now a start method.
     */
    private var isInsideStart: Boolean = false

    /**
     * Child tasks.
     */
    val children: MutableList<Task2> = ArrayList()


    /**
     * True if the task is running or finished.
     */
    @get:JvmName("isStartedValue")
    val isStarted
        get() = isRunning || isFinished

    /**
     * True if the task finished without error and was not cancelled.
     */
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = isFinished && error == null && !isCancelled

    // The same flags in call form, as many callers read them.

    fun isSuccess(): Boolean = isSuccess

    fun isRunning(): Boolean = isRunning

    fun isFinished(): Boolean = isFinished

    fun isCancelled(): Boolean = isCancelled

    fun isStarted(): Boolean = isStarted

    fun setName(value: String?) {
        name = value
    }

    fun setCancellable(value: Boolean) {
        isCancellable = value
    }

    fun setOnFinishCallbackFun(f: ((TaskEvent) -> Unit)?) {
        onFinishCallbackFun = f
    }

    fun setParentConstructionStack(value: Exception) {
        parentStack = value
    }

    /**
     * While running returns [isNeed], otherwise asks [doNeed].
     */
     val need: Boolean
        get() = if (isRunning) isNeed else doNeed()

    fun hasName(): Boolean {
        return name != null
    }

    open protected fun doAfterFinish() {
    }

    fun addChild(child: Task2) {
        children.add(child)
        child.parent = this
    }


    /**
     * Implementation MUST cancel task quickly.
     * On task canceled it will be set to finish state.
     */
    protected open fun doCancel() {
        // Do nothing by default
    }

    protected open fun doFinish(event: TaskEvent) {
        // Do nothing by default
    }

    protected open fun doNeed(): Boolean {
        return true
    }

    protected fun doProgress(progress: Float, total: Float) {
    }

    protected open fun doRetry(isForced: Boolean) {
    }

    /**
     * Used by derived class to implement start functionality.
     */
    protected abstract  fun doStart()

    protected open fun doDispose() {}

    /**
     * Does nothing once cancelled. On a task that is not running, only the flag is set, and a
     * later start clears it. On a running task, doCancel runs and then finish, so the FINISH
     * receivers see isCancelled as true.
     */
    fun cancel() {
        threadController.start()
        if (!isCancellable) {
            throw IllegalStateException("This task does not support cancel()")
        }

        if (isCancelled) {
            return
        }

        isCancelled = true
        if (!isRunning) {
            // Been there, done that.
            return
        }

        doCancel()
        finish()
    }

    /**
     * Cancels first if the task is running. During doStart, the actual dispose is put off until
     * start returns.
     */
    fun dispose() {
        if (isRunning) {
            cancel()
        }

        if (isInsideStart) {
            // Will be disposed in start() after completion.
            isDisposePending = true
            return
        }

        performDispose()
    }

    /**
     * A second dispose throws only when DebugFlags.failOnDoubleDispose is set; otherwise doDispose
     * runs again.
     */
    private fun performDispose() {
        if (isDisposed && DebugFlags.failOnDoubleDispose) {
            throw RuntimeException("task is already disposed, this=" + this)
        }
        isDisposed = true
        doDispose()
        children.clear()
        parent = null
    }

    /**
     * On a task that has already finished, this only records an exception carrying the task's
     * state.
     */
    open fun done() {
        // A finished task keeps its error; the error is cleared only for the finish that follows.
        if (isFinished) {
            Logger.putString("Task.name", name)
            Logger.setBoolKey("isCancelled", isCancelled)
            Logger.setBoolKey("isError", error != null)
            Logger.putString("task", this.toString())
            Logger.recordException(IllegalStateException("Task.done() skipped because of isFinished==true"))
            return
        }
        error = null
        finish()
    }

    /**
     * Stores the error before handleError, so the finish or ERROR event that follows exposes it
     * through error.
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: " + error)
        this.error = error
        handleError(error)
    }

    /**
     * Hands errorFinish to threadController.remove as a block instead of calling it directly; when
     * it runs depends on that controller.
     */
    fun errorFinishThreadSafe(error: RsError) {
        threadController.remove { errorFinish(error) }
    }

    /**
     * A second finish only records an exception. Otherwise, in this order: doFinish runs when
     * isNeed holds, then onFinishCallback and onFinishCallbackFun each run once and are cleared,
     * then onFinishSignal is emitted and doAfterFinish is called.
     */
    protected fun finish() {
      if (isFinished) {
          Logger.recordException(IllegalStateException("Task.finish(), already finished, name=" + name))
          return
      }

      // A finish during doStart emits START here first, so listeners still see START before
      // FINISH. start then skips its own START because isRunning is false.
      if (isInsideStart) {
          val event = TaskEvent(TaskEventType.START)
          event.target = this
          onStartSignal.emit(event)
      }

      // Set before the next check, so a finish on a task that never started still leaves it marked
      // finished, but with no event or callbacks.
      isFinished = true

      if (!isRunning && !isCancelled) {
          Logger.recordException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, " +
                  "name=" +
                  name))
          return
      }

      isRunning = false


      val event = TaskEvent(TaskEventType.FINISH)
      event.target = this
        event.listener = this.errorRetryCallback
      // An exception from doFinish is recorded and rethrown, so the callbacks and the signal below
      // do not run.
      if (isNeed) {
          try {
              this.doFinish(event)
          } catch (e: Exception) {
              Logger.recordException(e)
              throw e
          }

      }

      if (BENCH_ALL_TASKS_TIME) {
          val time = Clock.nowMs() - startMs
          print("Task.finish() " + this + ", time=" + time)
      }

      if (this.onFinishCallback != null) {
          onFinishCallback!!.onFinish(event)
          onFinishCallback = null
      }

      if (this.onFinishCallbackFun != null) {
          onFinishCallbackFun!!.invoke(event)
          onFinishCallbackFun = null
      }

      this.onFinishSignal.emit(event)
        doAfterFinish()
    }

    val stateAsString: String
        get() = (name + ": started=" + isStarted +
                ", cancelled=" + isCancelled +
                ", finished=" + isFinished +
                ", running=" + isRunning +
                ", error=" + error)

    protected open fun log(message: String) {
        if (!isLogEnabled) {
            return
        }
        print(super.toString() + "::" + message)
    }

    open fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())

        val event = TaskEvent(TaskEventType.PROGRESS)
        event.target = this
        event.baseCount = units
        event.maxCount = totalUnits

        onProgressSignal.emit(event)
    }

     /**
      * A null child is ignored. A child missing from the list is recorded as an exception, but its
      * parent is still cleared.
      */
     fun removeChild(child: Task2?) {
        if (child == null) return
        if (!children.remove(child)) {
            Logger
                .recordException(
                    IllegalStateException("child not found, parent=" + this + ", child=" + child))

        }
        child.parent = null
    }

    /**
     * Retranslates the error event.
     * @param event error event from the child
     */
    protected fun retranslateOnError(event: TaskEvent) {
        // Counts one more pending async response on the child's event; RetranslateRunnable
        // completes it when this task's ERROR event completes. The parent takes the child's error
        // but does not finish here, and retry requests go back to the child.
        event.pendingAsyncResponseCount++

        val myEvent = TaskEvent(TaskEventType.ERROR)
        this.error = event.task.error
        this.errorEvent = myEvent

        myEvent.target = this
        myEvent.listener = RetryCallbackDelegate(event)
        myEvent.onComplete =  RetranslateRunnable(myEvent, event)

        this.onErrorSignal.emit(myEvent)
    }

    /**
     * Puts the task back into the running state without emitting START or resetting startMs, then
     * leaves it to doRetry to resume the work.
     */
    fun retry(isForced: Boolean) {
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false
        doRetry(isForced)
    }

    /**
     * Runs at once on a finished task. Otherwise the callback is added to onFinishSignal, so it
     * runs after the one-shot finish callbacks.
     */
    fun runWhenFinished(callback: (Task2) -> Unit) {
        if (isFinished) {
            callback.invoke(this)
        } else {
            onFinishSignal.addFunctionDeferred { event -> invokeCallback(callback, this, event as TaskEvent); true }
        }
    }

    private fun invokeCallback(callback: (Task2) -> Unit, owner: Task2, event: TaskEvent) {
        callback.invoke(owner)
    }

    /**
     * Without userCanRetryAfterError, the task simply finishes. With it, an ERROR event carrying
     * errorRetryCallback is emitted and stored in errorEvent, and FinishIfRunning finishes the
     * task when that event completes. If no one listens on onErrorSignal, the task finishes first
     * and the event is still emitted.
     */
    private fun handleError(e: Exception) {
        if (!userCanRetryAfterError) {
            finish()
        }

        else {
            if (!this.onErrorSignal.hasListeners) {
                finish()
            }
            val event = TaskEvent(TaskEventType.ERROR)
            event.onComplete =  FinishIfRunning(event, this)
            event.target = this
            event.listener = this.errorRetryCallback

            errorEvent = event

            this.onErrorSignal.emit(event)

            return
        }
    }

    /**
     * Work same as [start] but do nothing if the task is running now.
     */
    fun startOrContinue() {
        if (isRunning) {
            return
        }
        start()
    }

    fun start() {
        // A repeat start is an error only when isRestartAllowed is false. Unless
        // DebugFlags.failOnRestart makes it throw, the error is recorded and the task starts
        // again.
        if (isStarted && !isRestartAllowed) {
            Logger.putString("Task.name", name)
            Logger.setBoolKey("isCancelled", isCancelled)
            Logger.setBoolKey("isError", error != null)
            Logger.putString("task", this.toString())
            val e = IllegalStateException("Task has already been started")
            if (DebugFlags.failOnRestart) {
                throw e
            } else {
                Logger.recordException(e)
            }
        }

        threadController.start()

        if (BENCH_ALL_TASKS_TIME) {
            print("Task.start(), " + this)
        }

        startMs = Clock.nowMs()

        // Clears the error, cancel and finish state of any earlier run before the new one begins.
        error = null

        if (isCancelled) {
            isCancelled = false
        }

        if (isFinished) {
            isFinished = false
        }
        // On a task that is not running, need asks doNeed. For example, if doNeed returns false,
        // doStart is skipped, START is emitted, and the finish below ends the run without
        // doFinish.
        isNeed = this.need
        isRunning = true
        isInsideStart = true


        if (isNeed) {
            doStart()
        }

        // False when doStart has already finished the task, in which case finish has already
        // emitted START.
        if (isRunning) {
            val event = TaskEvent(TaskEventType.START)
            event.target = this
            onStartSignal.emit(event)
        }

        isInsideStart = false

        if (!isNeed) {
            finish()
        }

        if (isDisposePending) {
            performDispose()
        }
    }

    override fun toString(): String {
        if (name != null) {
            return name!!
        }
        return super.toString()
    }


}
