/*
 * Spaces out change notifications so that a running count climbs toward a target count. Setting
 * the target or current count marks the schedule dirty and calls scheduleDelay. While current is
 * below target, that starts a repeating DelayScript whose timeout is drawn from around baseDelay /
 * targetCount. Each finish that was not a cancel emits the changed signal, and listeners react to
 * it, typically by reporting a new current count. Once current reaches target, the delay stops
 * repeating, and cancel() drops the script so the next schedule builds a new one.
 */
package app.galvira

import app.layers.RandomUtils
import app.time.TimelineController
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import script.DelayScript
import script.Script

/**
 * Every delay runs on the given ticker, so it follows that controller's time.
 */
class ThrottledUpdater(private val ticker: TimelineController) {
    private var targetCount: Int = 0
    private var currentCount: Int = 0
    private var delayScript: DelayScript? = null
    /**
     * Set by any change to the counts or the base delay. It forces scheduleDelay to restart a
     * delay that is already running, so the new interval takes effect at once.
     */
    private var dirty: Boolean = false

    @JvmField
    var changed: FunctionSignal = rs.core.event.FunctionSignal()

    private var baseDelay = 1000f
    /**
     * A cancelled delay also ends, so cancellations are filtered out and only a delay that really
     * elapsed emits changed.
     */
    private val scriptListener = object : rs.core.event.ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            val script = value.script as DelayScript
            if (script.isCancelled) return
            changed.emit(null)
        }
    }
    @JvmField
    var delayOverride: Long = -1L

    /**
     * The running delay's length in ms, or -1 when no change is scheduled.
     */
    val scheduledTime: Long
        get() = delayScript?.let { if (it.isRunning) it.timeoutMs else -1L } ?: -1L


    private fun scheduleDelay() {
        // Nothing changed and a delay is running, so the current schedule is kept. refresh()
        // therefore only restarts a delay that has stopped.
        val reschedule = dirty || delayScript?.isRunning != true
        if (!reschedule) {
            return
        }
        this.dirty = false
        var script = this.delayScript
        if (script == null) {
            script = DelayScript(1000L)
            script.ticker = ticker
            script.onFinish.addListenerNow((this.scriptListener))
            this.delayScript = script
        }
        if (script.isRunning) {
            script.cancel()
        }
        // Repeating is switched off when the target has been reached, and the delay cancelled
        // above is not restarted.
        val continuous = this.currentCount < this.targetCount
        script.setRepeating(continuous)
        if (!continuous) {
            return
        }
        // Example: baseDelay 1000 and targetCount 4 give an interval of 250, so
        // RandomUtils.interpolate receives 125 and 375.
        val interval = this.baseDelay / this.targetCount
        val dynamicDelay: Long =
            RandomUtils.interpolate(interval * 0.5f, interval * (1 + 0.5f))
                .toLong()
        // A delayOverride other than -1 replaces the computed delay for every later schedule.
        val delay = if (delayOverride != -1L) delayOverride else dynamicDelay
        script.timeoutMs = delay
        script.start()
    }

    fun cancel() {
        val script = delayScript
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            // Dropping the script means the next scheduleDelay creates a new one with a new
            // listener.
            this.delayScript = null
        }
    }

    fun refresh() {
        scheduleDelay()
    }

    /**
     * Only marks the schedule dirty. The new delay is used on the next refresh() or count change.
     */
    fun setBaseDelay(baseDelay: Float) {
        if (this.baseDelay == baseDelay) {
            return
        }
        this.baseDelay = baseDelay
        this.dirty = true
    }

    fun setTargetCount(targetCount: Int) {
        if (this.targetCount == targetCount) {
            return
        }
        this.targetCount = targetCount
        this.dirty = true
        scheduleDelay()
    }

    fun setCurrentCount(currentCount: Int) {
        if (this.currentCount == currentCount) {
            return
        }
        this.currentCount = currentCount
        this.dirty = true
        scheduleDelay()
    }
}
