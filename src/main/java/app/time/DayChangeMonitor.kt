/*
 * Emits changed whenever the day number of the moment's local time differs from the last one seen.
 * Moment changes and timer ticks both run update, which re-arms the timer for one second past the
 * next day boundary while the moment is live. dispose unhooks both listeners and stops the timer.
 */
package app.time

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

class DayChangeMonitor(private val moment: Moment) {

    private val momentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            update()
        }
    }

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            update()
        }
    }

    @JvmField
    var changed: FunctionSignal = FunctionSignal()

    /**
     * Starting at 0 makes the update in init emit unless the day number is 0.
     */
    private var lastDay = 0L
    private val timer = DelayTimer(1000L)

    init {
        moment.changeEvent.addListenerNow(momentListener)
        timer.tickEvent.addListenerNow(timerListener)
        update()
    }

    /**
     * E.g. time of 1.5 days gives 1 day + 1 day + 1 s − 1.5 days, so 0.5 days + 1 s; the extra
     * second lets toDays see the new day.
     */
    private fun millisUntilNextDay(time: Long): Long {
        return TimeUtils.truncateToDay(time) + 86_400_000 + 1000 - time
    }

    private fun scheduleTick(time: Long) {
        timer.stop()
        // The timer is stopped first, so a moment that is not live leaves no tick pending.
        if (!moment.isLive) return
        val delay = millisUntilNextDay(time)
        timer.setDelay(delay)
        timer.start()
    }

    private fun update() {
        val time = moment.localMs
        scheduleTick(time)
        val days = TimeUtils.toDays(time)
        if (lastDay == days) return
        lastDay = days
        changed.emit(null)
    }

    fun dispose() {
        moment.changeEvent.unsubscribe(momentListener)
        timer.tickEvent.unsubscribe(timerListener)
        timer.stop()
    }
}
