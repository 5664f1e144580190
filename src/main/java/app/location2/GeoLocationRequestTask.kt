/*
 * Gets one location from a GeoLocationMonitor host as a task. doStart runs on the main thread. It
 * either takes the host's last known location, when caching is allowed, or registers with the host
 * and starts a timeout timer. The task ends through onLocationResult, the timer's "timeout" error
 * or the cached shortcut, and doFinish then unsubscribes the timer and unregisters from the host.
 */
package app.location2

import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import runtime.Clock
import app.time.DelayTimer

class GeoLocationRequestTask constructor(private val host: GeoLocationMonitor) : Task2() {

    var location: LocationInfo? = null
    /**
     * Read only when requestLocation builds the timer, so changing it after start has no effect.
     */
    var timeoutMs: Long = 5000
    /**
     * When true and the host already holds lastLocationInfo, the task finishes at once and never
     * registers with the host.
     */
    var useCache: Boolean = false
    /** Set when the request detects the first location by itself, with nobody asking (the window's start). */
    var autoDetect: Boolean = false
    private var timeoutTask: DelayTimer? = null
    /**
     * Set only on the cache path, where no timer or host registration exists, so doFinish can skip
     * cleanup.
     */
    private var locationReady: Boolean = false
    private val timeoutListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            if (GeoLocationMonitor.debug) {
                p("GeoLocationMonitor.onTimeOut()")
            }
            val e = RsError("Error", "timeout")
            errorFinish(e)
        }
    }

    init {
        name = "GeoLocationRequestTask()"
    }

    private fun requestLocation() {
        if (useCache && host.lastLocationInfo != null) {
            location = host.lastLocationInfo
            locationReady = true
            done()
            return
        }
        val timer = DelayTimer(timeoutMs, 1)
        val signal = timer.tickEvent
        signal.add(timeoutListener)
        timer.start()
        timeoutTask = timer
        host.addListener(this)
    }

    protected override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (locationReady) return
        val timer = timeoutTask
        if (timer != null) {
            timer.tickEvent.unsubscribe(timeoutListener)
            timer.stop()
            timeoutTask = null
        }
        host.removeListener(this)
    }

    protected override fun doStart() {
        val thread = Clock.mainThread()
        thread.assertThread()
        if (GeoLocationMonitor.debug) {
            p("LocationRequestTask.doStart()")
        }
        requestLocation()
    }

    /**
     * A non-null error wins; otherwise info, even null, becomes location and the task succeeds.
     */
    fun onLocationResult(info: LocationInfo?, error: RsError?) {
        if (error != null) {
            errorFinish(error)
            return
        }
        location = info
        done()
    }
}
