package rs.core.thread

import app.time.NativeCalendarWrapper
import platform.ExecutionMode
import rs.core.event.FunctionSignal

interface ThreadController {
    /** True when the caller runs on this controller's thread. */
    val isCurrentThread: Boolean
    val isRunning: Boolean
    val handler: NativeCalendarWrapper
    val timer: NativeCalendarWrapper
    val eventDispatcher: FunctionSignal?
    val taskQueue: Deferrer

    /**
     * Checks that the caller runs on this controller's thread.
     */
    fun start()

    fun setPaused(paused: Boolean)

    fun clear()

    /**
     * Removes an earlier delayed post of the lambda (it schedules nothing; [post] does).
     */
    fun enqueue(lambda: () -> Unit)

    /**
     * Posts the lambda to run later on this controller's thread.
     */
    fun cancel(lambda: () -> Unit)

    fun dispose()

    /**
     * Runs the lambda now when on this controller's thread, else posts it.
     */
    fun remove(lambda: () -> Unit)

    fun setExecutionMode(runnable: ExecutionMode)

    fun enqueueDelayed(lambda: () -> Unit, delay: Long)

    // the names callers use for the calls above

    fun post(lambda: () -> Unit) = cancel(lambda)

    fun post(runnable: ExecutionMode) = setExecutionMode(runnable)

    fun run(lambda: () -> Unit) = remove(lambda)

    fun execute(lambda: () -> Unit) = remove(lambda)

    fun execute(runnable: ExecutionMode) = remove { runnable.run() }

    fun assertThread() = start()

    fun checkThread() = start()

    fun check() = start()

    fun ensureMainThread() = start()

    fun checkCurrent() = start()

    fun update() = start()

    /** The check a touch handler makes as an event begins on this controller's thread. */
    fun beginEvent() = start()

    val isDisposed: Boolean
}
