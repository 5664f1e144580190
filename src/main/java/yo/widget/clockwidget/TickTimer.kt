/*
 * Repeats a DelayTimer and emits updateSignal on each tick and on every TimeService.timeSignal. On
 * a tick the timer is stopped, listeners run, and the timer is re-armed with intervalMs. Listeners
 * can therefore change the next delay through setInterval during the emit. start is idempotent,
 * and dispose detaches both sources.
 */
package yo.widget.clockwidget

import android.content.Context
import app.system.SystemContext
import app.time.DelayTimer
import app.time.TimeService
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener

class TickTimer {
    private val context: Context = SystemContext.getInstance().getAppContext()

    private val tickCallback: () -> Unit = { runTick(this) }

    var updateSignal: ActionSignal = ActionSignal()

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            val timer = this@TickTimer.timer

            timer?.let {
                it.stop()
                updateSignal.emit()
                // Re-arming is skipped if dispose or a restart replaced the timer during the emit.
                if (this@TickTimer.timer !== it) return
                it.setDelay(intervalMs)
                it.start()
            }
        }
    }

    private var intervalMs = 1000L

    private var timer: DelayTimer? = null

    fun dispose() {
        val timer = timer
        if (timer == null) return

        timer.tickEvent.unsubscribe(timerListener)
        TimeService.timeSignal.disconnectAction(tickCallback)
        timer.stop()
        this.timer = null
    }

    /**
     * Before start, this only stores the value used as the first delay.
     */
    fun setInterval(ms: Long) {
        intervalMs = ms
        timer?.let {
            it.setDelay(ms)
        }
    }

    fun start() {
        // Calling start while a timer exists does nothing.
        if (timer != null) return
        val timer = DelayTimer(intervalMs)
        timer.tickEvent.addListenerNow(timerListener)
        TimeService.timeSignal.connectAction(tickCallback)
        timer.start()
        this.timer = timer
    }

    private fun runTick(t: TickTimer) {
        t.updateSignal.emit()
    }

    companion object
}
