/*
 * Binds a controller to the thread that constructs it and checks callers against that thread.
 * start() is the guard: it returns on the bound thread, or on any thread once the disposed flag is
 * set, and otherwise logs the three threads involved and throws. The handler and timer wrappers
 * come from Clock; each is created lazily on first access and then reused for the controller's
 * lifetime.
 */
package rs.core.thread

import app.time.NativeCalendarWrapper
import runtime.Clock
import app.analytics.Logger
import rs.core.severe

abstract class AbstractAndroidThreadController : ThreadController {

    /**
     * Captured at construction, so an instance must be created on the thread it is meant to guard.
     */
    private val thread: Thread = Thread.currentThread()

    private var disposed = false
    override val isDisposed: Boolean
        @Synchronized
        get() = disposed

    override val isCurrentThread: Boolean
        get() = thread === Thread.currentThread()

    /**
     * Once the disposed flag is set, any thread counts as running, so start() stops throwing.
     */
    override val isRunning: Boolean
        get() = isDisposed || thread === Thread.currentThread()

    /**
     * Checks that the caller runs on this controller's thread; logs the threads involved and throws otherwise.
     */
    override fun start() {
        if(isRunning) return
        severe("Unexpected thread")
        val logger = Logger
        logger.warn("thread", thread.toString())
        logger.warn("currentThread", Thread.currentThread().toString())
        // The cast requires the main controller to be of this type; any other type throws
        // ClassCastException here, before the IllegalThreadStateException below.
        val mainThread = Clock.getMainThreadController() as AbstractAndroidThreadController
        logger.warn("mainThread", mainThread.thread.toString())
        throw IllegalThreadStateException("Unexpected thread")
    }

    @Synchronized
    override fun setPaused(paused: Boolean) {
        // The flag follows the argument, so a resumed controller clears it again.
        disposed = paused
    }

    val thread2: Thread
        get() = thread

    private val immediateDispatcher: NativeCalendarWrapper by lazy { createImmediateDispatcher() }

    private fun createImmediateDispatcher(): NativeCalendarWrapper {
        return Clock.handler()
    }

    private val dispatcher: NativeCalendarWrapper by lazy {
        createDispatcher()
    }

    private fun createDispatcher(): NativeCalendarWrapper {
        return Clock.timer()
    }

    override val handler: NativeCalendarWrapper
        get() {
            return this.immediateDispatcher
        }

    override val timer: NativeCalendarWrapper
        get() {
            return this.dispatcher
        }

    override fun toString(): String {
        return "thread=${thread}, this=${super.toString()}"
    }
}
