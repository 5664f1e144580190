package script

import app.time.TimelineController
import rs.core.event.ObjectEventListener

class DelayScript : Script {
    var timeoutMs: Long

    private var elapsedMs: Long = 0L

    private var repeating = false

    /** A repeating delay starts again each time it finishes, until it is cancelled. */
    fun setRepeating(value: Boolean) {
        repeating = value
    }

    constructor(timeoutMs_: Long = 1000L) : super() {
        this.timeoutMs = timeoutMs_
    }

    constructor(timeoutMs_: Int) : this(timeoutMs_.toLong())

    // Adds or removes the tick listener together with the enabled state
    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
            // Listener changes happen only on a real transition, so repeated sets never
            // double-subscribe.
            if (super.isEnabled == value) {
                return
            }
            super.isEnabled = value

            val localTicker = ticker
            if (value) {
                if (this.running && localTicker != null) {
                    localTicker.changed.addListenerNow(tickListener)
                }
            } else {
                // Detached while disabled, so elapsed time stops growing even when isForced.
                localTicker?.changed?.unsubscribe(tickListener)
            }
        }

    override var ticker: TimelineController?
        get() = super.ticker
        set(value) {
            super.ticker = value
            if (this.isEnabled && this.running && value != null) {
                value.changed.addListenerNow(tickListener)
            }
        }

    private val tickListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleTick(value as Long)
        }

        fun handleTick(value: Long) {
            tick(checkNotNull(ticker).currentTime)
        }
    }

    override fun onFinished() {
        ticker?.changed?.unsubscribe(tickListener)
    }

    override fun onRun() {
        // Reset on every start, so a restarted delay counts from zero.
        elapsedMs = 0
        // Starting without a ticker throws IllegalStateException.
        val localTicker = ticker ?: error("ticker is null")
        if (this.isEnabled) {
            localTicker.changed.addListenerNow(tickListener)
        }
    }

    override fun onAdvance(sortTime: Long) {
        // Accumulates the value passed to tick. With timeoutMs 1000 and values of 400, it finishes
        // on the third tick (1200 >= 1000).
        elapsedMs += sortTime
        if (elapsedMs >= timeoutMs) {
            finish()
            if (repeating && !running && !cancelled) {
                start()
            }
        }
    }
}
