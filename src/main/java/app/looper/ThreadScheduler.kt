/*
 * Runs timed callbacks for a thread controller. Two parallel lists hold each callback and its
 * absolute due time in milliseconds, sorted ascending. enqueueDelayed inserts an entry, enqueue
 * drops every entry for a lambda, and clear runs the entries that are due, in order, then emits
 * the ready signal. Construction registers the controller for thread2, and dispose pauses, empties
 * the queues and unregisters it.
 */
package app.looper

import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.thread.AbstractAndroidThreadController
import rs.core.thread.Deferrer
import rs.core.thread.ThreadControllerRegistry

abstract class ThreadScheduler : AbstractAndroidThreadController() {
    /**
     * Same index as callbackTimes; every change touches both lists so each time stays paired with
     * its callback.
     */
    private val callbacks = ArrayList<() -> Unit>()
    private val callbackTimes = ArrayList<Long>()
    private val scheduler = Deferrer(this)
    private val readyEvent = FunctionSignal()

    init {
        ThreadControllerRegistry.register(this, thread2)
    }

    override fun enqueue(lambda: () -> Unit) {
        var thread = Thread.currentThread()
        if (thread != thread2 && !this.isCurrentThread) {
            throw RuntimeException("Bad thread, thread=$thread")
        }
        var i = 0
        while (i < 1000) {
            var findCallback = callbacks.indexOf(lambda)
            if (findCallback == -1) return
            callbacks.removeAt(findCallback)
            callbackTimes.removeAt(findCallback)
            i++
        }
        // Reached only after 1000 removals, since finding no match returns early.
        if (i == 1000) {
            severe("removeCallbacks(), seems like an infinite loop")
        }
    }

    override val eventDispatcher: FunctionSignal
        get() = readyEvent

    override fun dispose() {
        setPaused(true)
        taskQueue.clear()
        callbackTimes.clear()
        callbacks.clear()
        ThreadControllerRegistry.unregister(thread2)
    }

    override val taskQueue: Deferrer
        get() = scheduler

    override fun remove(lambda: () -> Unit) {
        if (isCurrentThread) {
            lambda()
        } else if (this.isRunning) {
            lambda()
        } else {
            this.cancel(lambda)
        }
    }

    override fun enqueueDelayed(lambda: () -> Unit, l: Long) {
        if (isDisposed) return;
        var thread = Thread.currentThread()
        if (thread != thread2 && !isCurrentThread) {
            throw RuntimeException("Bad thread, thread=$thread")
        }
        var time = System.currentTimeMillis() + l
        // Insert before the first callback that is due later, keeping the list sorted by due time
        var size = callbackTimes.size
        var i = 0
        var i2 = -1
        while (true) {
            if (i >= size) {
                break
            }
            // Strict less-than places a new time after equal ones: with [100, 200], a time of 200
            // goes to index 2 and 150 goes to index 1.
            if (time < (callbackTimes.get(i))) {
                i2 = i
                break
            }
            i++
        }
        if (i2 != -1) {
            size = i2
        }
        callbacks.add(size, lambda)
        callbackTimes.add(size, time)
    }

    override fun clear() {
        var thread = Thread.currentThread()
        if (thread != thread2) {
            throw RuntimeException("Bad thread, thread=$thread")
        }
        // Stopping at the first entry not yet due is enough because the list is sorted. Each entry
        // is removed before it is invoked, so a callback it schedules with zero delay can run in
        // this same pass.
        while (callbackTimes.isNotEmpty()) {
            var longValue = callbackTimes[0]
            if (longValue > System.currentTimeMillis()) break
            callbackTimes.removeAt(0)
            callbacks.removeAt(0).invoke()
        }
        this.eventDispatcher.emit(null)
    }
}
