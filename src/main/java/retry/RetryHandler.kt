package retry

import app.net.NetworkMonitor
import platform.RetryRepeater

/**
 * Calls back after a failed attempt: once the next of its growing intervals has passed, or, with
 * retry on connect, as soon as the network comes back, whichever is first.
 */
class RetryHandler(private val callback: () -> Unit) {
    var name: String? = null
    private var retryOnConnect = false
    private var pending = false
    private val repeater = RetryRepeater { fire() }.apply { setIntervals(5, 15, 30, 60) }
    private val connectionListener: () -> Unit = { onConnectionChange() }

    fun setRetryOnConnect(value: Boolean) {
        retryOnConnect = value
    }

    fun retry() {
        pending = true
        if (retryOnConnect) {
            NetworkMonitor.networkChangeEvent.remove(connectionListener)
            NetworkMonitor.networkChangeEvent.add(connectionListener)
        }
        repeater.start()
    }

    /** Stops waiting; the next retry starts again from the first interval. */
    fun cancel() {
        stopWaiting()
        repeater.reset()
    }

    private fun onConnectionChange() {
        if (pending && NetworkMonitor.isConnected()) fire()
    }

    private fun fire() {
        if (!pending) return
        stopWaiting()
        callback()
    }

    private fun stopWaiting() {
        pending = false
        repeater.stop()
        NetworkMonitor.networkChangeEvent.remove(connectionListener)
    }

    override fun toString(): String = "RetryHandler($name)"
}
