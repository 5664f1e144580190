/*
 * Tracks which location id and moment the home screen shows, and returns it to a default after
 * idle periods. updateMoment stores the id and moment, emits on changeEvent, then arms or stops
 * two one-shot DelayTimers. The short timer runs while the moment is not live and the long timer
 * while the id is not "#home". When the short timer ticks, resetCounters makes the moment live
 * again. When the long timer ticks, updateHome switches back to "#home". Both tick paths clear the
 * per-controller counters.
 */
package home

import android.util.SparseIntArray
import app.host.Host
import app.host.MomentChangeEvent
import app.location2.LocationCache
import app.time.DelayTimer
import app.time.Moment
import rs.core.event.FunctionSignal

class HomeViewModel {
    @JvmField
    var changeEvent = FunctionSignal()
    val moment: Moment = Moment()
    /**
     * Integer per controller index, emptied whenever either timer fires.
     */
    private val counters = SparseIntArray()
    private val onHomeMomentListener: (DelayTimer) -> Unit = { event -> this.resetCounters(event) }
    private val onLongTimerListener: (DelayTimer) -> Unit = { event -> this.updateHome(event) }
    var currentId: String? = "#home"
        private set
    private val shortTimer: DelayTimer = DelayTimer(60_000, 1)
    private val longTimer: DelayTimer

    init {
        shortTimer.tickEvent.connectFunction(onHomeMomentListener)
        longTimer = DelayTimer(120_000, 1)
        longTimer.tickEvent.connectFunction(onLongTimerListener)
    }

    private fun notifyChanged() {
        // Listeners always receive this same moment object, which updateMoment and the timers
        // change in place.
        changeEvent.emit(MomentChangeEvent(this.currentId, moment))
    }

    private fun updateHome(e: DelayTimer) {
        if (this.currentId == "#home") {
            return
        }
        this.currentId = "#home"
        // The "#home" alias is resolved to a real location id; the !! throws if the location
        // manager cannot resolve it.
        val id = Host.shared.model.locationManager.resolveId(this.currentId)!!
        val locationInfo = LocationCache.get(id)
        counters.clear()
        moment.setTimeZone(locationInfo.getTimeZone())
        moment.setLive()
        notifyChanged()
    }

    private fun resetCounters(e: DelayTimer) {
        counters.clear()
        moment.setLive()
        notifyChanged()
    }

    fun getCounter(controllerIndex: Int): Int {
        // An index that was never set, or was cleared by a timer, reads as 0.
        return counters[controllerIndex, 0]
    }

    fun setCounter(controllerIndex: Int, value: Int) {
        counters.put(controllerIndex, value)
    }

    fun updateMoment(id: String?, moment: Moment) {
        currentId = id
        this.moment.assign(moment)
        notifyChanged()
        if (moment.isLive) {
            val shortTimer = this.shortTimer
            if (shortTimer.isRunning()) {
                shortTimer.stop()
            }
        } else {
            // Cancel then start restarts the countdown, so each non-live update pushes the return
            // to live back by the full delay.
            shortTimer.cancel()
            shortTimer.start()
        }
        if (id != "#home") {
            // Leaving "#home" restarts the long countdown, so only an idle period of the full
            // delay sends the screen home.
            longTimer.cancel()
            longTimer.start()
        } else {
            val longTimer = this.longTimer
            if (longTimer.isRunning()) {
                longTimer.stop()
            }
        }
    }
}
