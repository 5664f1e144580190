package timer

import app.time.DelayTimer
import rs.core.event.ObjectEventListener

/**
 * Calls back again and again while enabled, each wait longer than the one before (up to the last
 * interval); counter tells how many calls were made since it was enabled.
 */
class AutoRepeater(private val callback: () -> Unit) {
    var counter = 0
        private set
    private var enabled = false
    private var timer: DelayTimer? = null

    private val onTick = ObjectEventListener<DelayTimer> {
        timer = null
        counter++
        callback()
        if (enabled && timer == null) schedule()
    }

    private fun schedule() {
        val i = minOf(counter, INTERVALS_MS.size - 1)
        val t = DelayTimer(INTERVALS_MS[i], 1)
        t.tickEvent.addListenerNow(onTick)
        timer = t
        t.start()
    }

    private fun cancel() {
        val t = timer ?: return
        timer = null
        t.tickEvent.removeListener(onTick)
        t.stop()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            counter = 0
            schedule()
        } else {
            cancel()
        }
    }

    fun isEnabled(): Boolean = enabled

    fun resume() {
        setEnabled(true)
    }

    fun stop() {
        setEnabled(false)
    }

    fun dispose() {
        setEnabled(false)
    }

    companion object {
        private val INTERVALS_MS = longArrayOf(5_000L, 15_000L, 30_000L, 60_000L, 5 * 60_000L)
    }
}
