package i5

import app.time.DelayTimer

/**
 * Runs a callback once, a fixed delay after start(); start() while waiting starts the wait
 * again, reset() and cancel() drop it. The landscape panel uses it for its automatic retry.
 */
class Debouncer(private val callback: () -> Unit, delayMs: Long = DEFAULT_DELAY_MS) {
    var label: String? = null
    private val timer = DelayTimer(delayMs, 1)
    private val tickListener: (Any?) -> Unit = { callback() }

    init {
        timer.tickEvent.connectFunction(tickListener)
    }

    val isRunning: Boolean
        get() = timer.isRunning()

    fun start() {
        timer.reset()
        timer.start()
    }

    fun reset() {
        timer.reset()
    }

    fun cancel() {
        timer.reset()
    }

    fun dispose() {
        timer.reset()
        timer.tickEvent.disconnect(tickListener)
    }

    companion object {
        const val DEFAULT_DELAY_MS = 5000L
    }
}
