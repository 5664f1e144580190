/*
 * Finishes after a fixed delay: doStart records the clock and starts a DelayTimer, and the timer's
 * tick sets the label to the measured elapsed time and calls done. doFinish cancels the timer and
 * disconnects the listener, so a finished task reacts to no later tick.
 */
package rs.core.task

import runtime.Clock
import rs.core.event.ObjectEventListener
import app.time.DelayTimer

class DebugDelayTask(private val delayMillis: Long) : Task2() {
    private var startTime: Long = 0

    private val timer = DelayTimer(delayMillis, 1)

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // Elapsed wall time since doStart, which can differ from delayMillis, e.g. 1003
            // against 1000.
            val time = Clock.currentTimeMillis() - startTime
            label = "debug, time=" + time + "/" + getDelayMillis()
            done()
        }
    }

    init {
        timer.tickEvent.connect(timerListener)
        progressable = true
    }

    override fun doFinish(e: TaskEvent) {
        timer.cancel()
        timer.tickEvent.disconnect(timerListener)
    }

    override fun doStart() {
        startTime = Clock.currentTimeMillis()
        timer.start()
    }

    fun getDelayMillis(): Long {
        return this.delayMillis
    }

    override fun toString(): String {
        return super.toString() + ", millis=" + this.delayMillis
    }
}
