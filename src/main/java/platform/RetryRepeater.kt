package platform

import app.time.DelayTimer
import rs.core.event.ObjectEventListener

/**
 * Calls back once after the next of its intervals (in seconds); each start waits the following
 * interval, the last one repeating.
 */
class RetryRepeater(private val callback: () -> Unit) {
    private var intervals = intArrayOf(1)
    private var index = 0
    private var timer: DelayTimer? = null

    private val onTick = ObjectEventListener<DelayTimer> {
        timer = null
        callback()
    }

    fun setIntervals(vararg seconds: Int) {
        intervals = seconds
        index = 0
    }

    fun start() {
        stop()
        val seconds = intervals[minOf(index, intervals.size - 1)]
        if (index < intervals.size - 1) index++
        val t = DelayTimer(seconds * 1000L, 1)
        t.tickEvent.addListenerNow(onTick)
        timer = t
        t.start()
    }

    fun stop() {
        val t = timer ?: return
        timer = null
        t.tickEvent.removeListener(onTick)
        t.stop()
    }

    fun reset() {
        stop()
        index = 0
    }
}
