package script

import app.Application
import app.time.DelayTimer
import rs.core.event.ObjectEventListener
import rs.core.severe

abstract class BaseTask : Script {
    protected var delayMs: Long = 0

    @JvmField
    var timer: DelayTimer

    constructor(delayMs: Long = 33L) : super() {
        // The period is scaled once at construction: 33 ms at timeScale 2.0 gives 66 ms.
        timer = DelayTimer((delayMs * Application.timeScale).toLong())
    }

    override fun start() {
        super.start()
        // super.start has set running, so updateTimer actually starts the timer.
        updateTimer()

        timer.tickEvent.addListenerNow(timerListener)
    }

    protected open fun onTimerEvent(timer: DelayTimer) {

    }

    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleTimer(value as DelayTimer)
        }

        fun handleTimer(value: DelayTimer) {
            onTimerEvent(value)
        }
    }

    override var isEnabled: Boolean
        get() {
            return super.isEnabled // Call the base implementation
        }
        set(value) {
            if (super.isEnabled == value) {
                return
            }

            super.isEnabled = value // Call the base setter
            updateTimer()
        }

    private fun updateTimer() {
        // The timer runs only while both enabled and running; it is stopped otherwise.
        if (this.isEnabled && this.running) {
            timer.start()
        } else {
            timer.stop()
        }
    }

    override fun finish() {
        if (!this.running) {
            severe("TimerScript.finish(), unexpected call, the script is not running")
            return
        }

        // Stopped and detached before the base finish, so no onTimerEvent arrives during
        // onFinishing or onFinished.
        timer.stop()
        timer.tickEvent.unsubscribe(timerListener)
        super.finish()
    }
}
