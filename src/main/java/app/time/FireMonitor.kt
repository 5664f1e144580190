/*
 * Tracks which of a list of hour-stamped FireEvents applies at a Moment's hour of day and emits
 * changed with a new FireEvent when that slot changes. setEvents sorts the list by realHour, and
 * updateCurrent picks the slot through findIndex. While the moment is live, the timer is set for
 * the next event's hour, and both its ticks and moment changes run updateCurrent again. With no
 * moment or no events nothing is computed.
 */
package app.time

import rs.core.event.FunctionSignal
import rs.core.severe

class FireMonitor(moment: Moment? = null) {

    @JvmField
    var changed = FunctionSignal()

    private val timer = DelayTimer(1000)
    private var moment: Moment? = null
    private var events: List<FireEvent> = ArrayList()
    /**
     * index is the cursor findIndex resumes from, and currentIndex is the slot last reported; both
     * start at 0, so a first result of slot 0 emits nothing.
     */
    private var index = 0
    private var currentIndex = 0
    private var label: String? = null

    /**
     * Events are empty at construction, so scheduleTick here only stops the timer; the first real
     * update comes from setEvents, setMoment or a moment change.
     */
    init {
        if (moment != null) {
            this.moment = moment
            moment.changeEvent.connect(this::onMomentChange)
        }
        timer.tickEvent.connect(this::tick)
        scheduleTick()
    }

    class EventComparator : Comparator<FireEvent> {
        override fun compare(a: FireEvent, b: FireEvent): Int = compareValues(a.realHour, b.realHour)
    }

    /**
     * The next event wraps to slot 0 after the last. E.g. now 22.5 and next 6.0 give −16.5 + 24 =
     * 7.5 hours, so 27,000,000 ms. It needs a moment and a non-empty list, which scheduleTick
     * checks first.
     */
    private fun computeDelay(): Long {
        val m = checkNotNull(moment)
        val now = m.getHourOfDay()
        val next = events[(currentIndex + 1) % events.size]
        val realHour = next.realHour

        var hourDelay = realHour - now
        if (hourDelay < 0) hourDelay += 24f

        var delay = (hourDelay * 60 * 60 * 1000).toLong()

        if (delay < 0L) {
            severe("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=$label")
            delay = 0L
        }

        return delay
    }

    // Moves index to the last event whose hour is not after the current hour, wrapping to the last event.
    private fun findIndex(): Int {
        var currentHour = moment!!.getHourOfDay()
        val count = events.size
        val lastIndex = count - 1

        // After 1000 steps the loop logs and returns 0.
        var attempts = 1000
        while (true) {
            // With hours [6, 18]: at 20 the index steps from 0 to 1, which is the last slot, so 1
            // is returned. At 3 it is below slot 0, so lastIndex 1 is returned while index stays
            // 0.
            if (currentHour >= events[index].realHour) {
                if (index == lastIndex) {
                    // last
                    return index
                }

                // Stepping forward and then back with --index leaves the cursor on the last event
                // not after currentHour.
                index++
                if (currentHour < events[index].realHour) {
                    return --index
                }

            } else {
                if (index == 0) {
                    return lastIndex
                }
                index--
            }
            attempts--
            if (attempts == 0) {
                severe("Infinite loop in LocalTimeMonitor")
                return 0
            }
        }
    }

    private fun scheduleTick() {
        val m = moment
        // The timer stops when there is no moment, the moment is not live, or the list is empty.
        if (m == null || !m.isLive || events.isEmpty()) {
            timer.stop()
            return
        }

        val delay = computeDelay()

        timer.setDelay(delay)
        timer.start()
    }

    private fun onMomentChange(moment: Moment) {
        updateCurrent()
        scheduleTick()
    }

    private fun tick(timer: DelayTimer) {
        updateCurrent()
    }

    private fun updateCurrent() {
        if (moment == null) {
            return
        }

        if (events.size == 0) {
            return
        }

        val newIndex = findIndex()
        val previousIndex = currentIndex
        currentIndex = newIndex

        // It reschedules on every update while live, even when the slot is unchanged, so after a
        // tick the timer aims at the following event.
        if (moment!!.isLive) {
            scheduleTick()
        }

        if (previousIndex == newIndex) {
            return
        }

        val event = events[newIndex]
        // A new FireEvent copying hour and state is emitted, not the stored one.
        changed.emit(FireEvent(event.realHour, event.state))
    }

    fun dispose() {
        timer.stop()
        timer.tickEvent.disconnect(this::tick)
        if (moment?.changeEvent != null) {
            moment!!.changeEvent.disconnect(this::onMomentChange)
        }
    }

    fun getCurrentEvent(): FireEvent? {
        // Gives null when currentIndex is past the end, e.g. on an empty list.
        return if (currentIndex == -1 || currentIndex > events.size - 1) {
            null
        } else {
            events[currentIndex]
        }
    }

    fun getCurrentState(): String? {
        return getCurrentEvent()?.state
    }

    fun setEvents(events: List<FireEvent>) {
        // Sorting by realHour gives the ascending order findIndex walks. currentIndex is kept, so
        // an update landing on the same slot number emits nothing.
        this.events = events.sortedWith(EventComparator())
        index = 0
        if (moment == null) return
        updateCurrent()
    }

    /**
     * Null is logged and ignored, and the same instance is a no-op. Otherwise the listener moves
     * to the new moment before updating and rescheduling.
     */
    fun setMoment(newMoment: Moment?) {
        if (newMoment == null) {
            severe("LocalTimeMonitor.setMoment(), moment is undefined")
            return
        }

        if (moment === newMoment) {
            return
        }

        if (moment != null) {
            moment!!.changeEvent.disconnect(this::onMomentChange)
        }

        moment = newMoment
        newMoment.changeEvent.connect(this::onMomentChange)
        updateCurrent()
        scheduleTick()
    }
}
