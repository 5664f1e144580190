/*
 * Works out from the landscape context whether the snowman and the garlands show, and emits on the
 * matching signal each time one of these flags flips. refresh runs at construction and on context
 * changes that touch everything or the time. The companion's forceVisible is shared by all
 * instances and turns both flags on at the next refresh.
 */
package app.winter

import landscape4.LandscapeContext
import landscape4.UpdateDelta
import app.time.TimeUtils
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

class WinterDecorations(private val context: LandscapeContext) {

    var snowmanVisible = false
        private set
    var garlandsVisible = false
        private set
    var snowmanVisibleEvents = FunctionSignal()
    var garlandsVisibleEvents = FunctionSignal()
    private val contextListener = ObjectEventListener<Any> { e: Any ->
        val delta = ((e as DeltaEvent)).delta as UpdateDelta
        if (!(delta.allChanged || delta.isTimeChanged())) return@ObjectEventListener
        refresh()
    }

    init {
        context.changeEvents.addListenerNow(contextListener)
        refresh()
    }

    fun dispose() {
        context.changeEvents.unsubscribe(contextListener)
    }

    fun refresh() {
        // Without location info both flags keep their previous values.
        if (context.getLocation().getInfo() == null) return
        val visible = context.isEffectsEnabled()
        val now = context.clock.localTime
        var endDate = SeasonDates.end()
        if ((context.getLocation().getInfo() ?: error("Required value was null.")).isSpecialLandscape()) {
            endDate = SeasonDates.lateEnd()
        }
        val startDate = SeasonDates.start()
        val afterStart = TimeUtils.compareDates(now, startDate, false) >= 0
        val beforeEnd = TimeUtils.compareDates(now, endDate, false) <= 0
        val beforeResetEnd = TimeUtils.compareDates(now, SeasonDates.resetEnd(), false) <= 0
        val hasWinterSeasonEffect = context.getDayModel().getSeasonId() == "winter"
        // The snowman needs effects enabled, the winter season, and a time after the season start
        // or not past the reset end. The special-landscape late end date affects only the
        // garlands.
        var snowmanVisible1 = visible
                && hasWinterSeasonEffect && (afterStart || beforeResetEnd)
        if (forceVisible) {
            snowmanVisible1 = true
        }
        if (snowmanVisible != snowmanVisible1) {
            snowmanVisible = snowmanVisible1
            val event = Event("snowmanVisibleChange")
            snowmanVisibleEvents.emit(event)
        }
        // Garlands need effects enabled and a time after the start or not past the end date, with
        // no season check.
        val garlandsVisible1 = visible && (afterStart || beforeEnd)
        val garlandsVisible = garlandsVisible1 || forceVisible
        if (this.garlandsVisible != garlandsVisible) {
            this.garlandsVisible = garlandsVisible
            val event = Event("garlandsVisibleChange")
            garlandsVisibleEvents.emit(event)
        }
    }

    companion object {
        var forceVisible = false
    }
}
