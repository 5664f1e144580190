/*
 * Decides how many of a building's windows are lit from a Moment's local time and the civil
 * twilight at the building's position, and passes that count to a child WindowSheet. Setting
 * building or location recomputes this state. update() refreshes the weekday and twilight range
 * when the local day changes, then recomputes the lit count and reschedules the fast timer. The
 * fast timer advances the sheet's room offset after a random delay tied to the lit count, the slow
 * timer reruns update(), and every render tick recomputes the lit count while the controller is on
 * stage. The play flag starts and stops both timers.
 */
package app.windows

import app.astro.TwilightRange
import app.location2.LocationInfo
import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.time.DelayTimer
import app.time.Moment
import app.time.TimeUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class WindowLightController(roomCapacity: Int) : DisplayObjectContainer() {
    private var fastTimer = DelayTimer(1000L, 1)
    private var slowTimer = DelayTimer(60000L, 1)
    @JvmField
    var mode: Int = 1
    @JvmField
    val windows: WindowSheet = WindowSheet(roomCapacity)
    /**
     * NaN until update() sees a new local day, then the day of week from TimeUtils; the hour
     * getters compare it with 1.
     */
    private var dayNumber = Float.NaN
    /**
     * Override hours: while NaN, the getters below fall back to their defaults.
     */
    private var eveningHour = Float.NaN
    private var morningHour = Float.NaN
    private var twilight: TwilightRange? = null
    /**
     * Local ms of the day twilight was last computed for; starting at 0 makes the first update()
     * on any other day recompute.
     */
    private var lastDate = 0L

    var play: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updatePlayState()
        }
    var building: LocationInfo? = null
        set(value) {
            val old = field
            // Buildings are compared by id, so assigning another object with the same id does
            // nothing.
            if (old?.id == value?.id) return
            field = value
            // update() recomputes twilight only on a new day, so it is redone here for the new
            // position and time zone before the lit count.
            update()
            updateTwilight()
            computeWindowLight()
        }
    var location: Moment? = null
        set(value) {
            val old = field
            if (old === value) return
            // Moves the change listener from the old moment to the new one, so only the current
            // moment triggers refresh.
            old?.changeEvent?.unsubscribe(locationListener)
            field = value
            value?.changeEvent?.addListenerNow(locationListener)
            refresh()
        }

    private val fastTimerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            val moment = location ?: return
            if (moment.isLive) {
                computeWindowLight()
            }
            // Each tick rotates the lit subset by one room and schedules the next tick with a
            // fresh random delay.
            shiftWindowOffset(1)
            scheduleTimers()
        }
    }
    private val slowTimerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            update()
        }
    }

    /**
     * Connected to the renderer ticker only while on stage, so the lit count follows the clock
     * every frame.
     */
    private val lightingListener: (Any?) -> Unit = { computeWindowLight() }

    private val locationListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            refresh()
        }
    }

    init {
        addChild(windows)
        fastTimer.tickEvent.addListenerNow(fastTimerListener)
        slowTimer.tickEvent.addListenerNow(slowTimerListener)
    }

    private fun updatePlayState() {
        fastTimer.isRunning = play
        slowTimer.isRunning = play
    }

    private fun updateTwilight() {
        val info = building ?: return
        // Computed for the day in lastDate, which update() sets before calling this on a day
        // change.
        twilight = TwilightRange(info.earthPosition, lastDate, info.getTimeZone(), "civilianTwilight")
    }

    private fun computeWindowLight() {
        val range = twilight ?: return
        if (location == null) return
        var windowLight = daylightFactor(getHourOfDay(), range.startHour.toFloat(), range.endHour.toFloat(), getTransitionHours())
        // Scales twilight light by a time-of-day factor using a 2-hour transition, never below
        // 0.1. Example: mode 1 at midday gives factor 1, capped to 0.4; with full daylight and
        // roomCapacity 100, 40 rooms are lit.
        var factor = max(0.1f, daylightFactor(getHourOfDay(), getMorningHour(), getEveningHour(), 2.0f))
        if (mode == 1) {
            factor = min(factor, 0.4f)
        }
        windowLight *= factor
        val litRoomCount = windows.roomCapacity * windowLight
        windows.litRoomCount = litRoomCount.roundToInt()
    }

    /**
     * Returns 0..1 for the given hour: 0 outside of [morning - transition, evening + transition],
     * ramping linearly over twice the transition length at both edges. Hours wrap around 24.
     */
    private fun daylightFactor(hourOfDay: Float, morning: Float, evening: Float, transition: Float): Float {
        var hourOfDay = hourOfDay
        var start = morning - transition
        var end = evening + transition
        var factor = 0.0f
        if (start < 0.0f) {
            start += 24.0f
            end += 24.0f
        }
        if (end < start) {
            end += 24.0f
        }
        // An hour before start is moved a day ahead so ranges crossing midnight compare. Example:
        // hour 7, morning 8, evening 22.5, transition 2 gives start 6 and end 24.5; fromStart 1 is
        // under the ramp of 4, so the factor is 0.25.
        if (hourOfDay < start) {
            hourOfDay += 24.0f
        }
        if (start < hourOfDay && hourOfDay < end) {
            val toEnd = end - hourOfDay
            val rampLength = transition * 2.0f
            if (toEnd < rampLength) {
                factor = (toEnd * 1.0f) / rampLength
            } else {
                val fromStart = hourOfDay - start
                factor = if (fromStart < rampLength) (fromStart * 1.0f) / rampLength else 1.0f
            }
        }
        return factor
    }

    protected override fun doStageAdded() {
        requireStage().renderer.ticker.onTick.connectFunction(lightingListener)
    }

    protected override fun doStageRemoved() {
        requireStage().renderer.ticker.onTick.disconnectFunction(lightingListener)
    }

    private fun getHourOfDay(): Float {
        // checkNotNull throws if location is null; every caller checks location first.
        return TimeUtils.getRealHourOfDay(checkNotNull(location).localMs)
    }

    private fun getTransitionHours(): Float {
        return 1.8333333f
    }

    private fun getEveningHour(): Float {
        if (!eveningHour.isNaN()) {
            return eveningHour
        }
        if (mode == 2) {
            return if (dayNumber == 1.0f) 17.0f else 18.0f
        }
        // Default evening hour 22.5, paired with morning hour 8.
        return 45.0f / 2.0f
    }

    private fun getMorningHour(): Float {
        if (!morningHour.isNaN()) {
            return morningHour
        }
        if (mode == 2) {
            return if (dayNumber == 1.0f) 11.0f else 9.0f
        }
        return 8.0f
    }

    private fun refresh() {
        update()
    }

    private fun update() {
        if (building == null) return
        val moment = location ?: return
        val localMs = moment.localMs
        // A zero local time is logged as an exception rather than thrown, and nothing is
        // recomputed.
        if (localMs == 0L) {
            val ex = IllegalStateException("date is NaN")
            Logger.recordException(ex)
            return
        }
        // Comparing day starts limits weekday and twilight recomputation to once per local day.
        if (TimeUtils.getDayStart(lastDate) != TimeUtils.getDayStart(localMs)) {
            lastDate = localMs
            dayNumber = TimeUtils.getDayOfWeek(localMs).toFloat()
            updateTwilight()
        }
        computeWindowLight()
        scheduleTimers()
    }

    private fun scheduleTimers() {
        // Mean delay shrinks as more rooms are lit. Example: 20 lit rooms give 600000 / 20 = 30000
        // ms, times a random float such as 0.5, so 15000 ms. A zero result falls back to 300000
        // ms.
        var timeSpan = if (windows.litRoomCount != 0) {
            ((600000.0f / windows.litRoomCount).toLong() * Random.nextFloat()).toLong()
        } else {
            0L
        }
        if (timeSpan == 0L) {
            timeSpan = 300000L
        }
        fastTimer.delay = timeSpan
        // Cancelling first makes the new delay apply; the timer restarts only while playing.
        fastTimer.cancel()
        if (play) fastTimer.start()
    }

    private fun shiftWindowOffset(i: Int) {
        windows.roomIndexOffset += i
    }

    fun setAirParams(vAir: FloatArray) {
        windows.setColorTransform2(vAir)
    }

    protected override fun doBeforeChildrenDispose() {
        windows.dispose()
    }

    protected override fun doDispose() {
        location?.changeEvent?.unsubscribe(locationListener)
        // The setter runs refresh(), which returns early because location is now null.
        location = null
        fastTimer.stop()
        fastTimer.tickEvent.unsubscribe(fastTimerListener)
        slowTimer.stop()
        slowTimer.tickEvent.unsubscribe(slowTimerListener)
    }

    companion object
}
