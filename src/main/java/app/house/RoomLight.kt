/*
 * Decides whether one room's light is on from the house's darkness, an hour-based sleep/wake
 * schedule, a random on/off cycle, and manual or forced overrides. Callers set time, schedule and
 * thresholds, then call update. update recomputes lit, fires changeEvent on a change and keeps one
 * delayed task on the house's sky ticker only while the room could light. That task flips
 * chancePassed when it fires and calls update again, so the light switches at random intervals.
 */
package app.house

import random.RandomSource
import rs.core.event.FunctionSignal
import rs.core.severe
import app.time.DelayedTask
import app.time.TimeFormat

class RoomLight(private val room: Room) {
    @JvmField var lit = false
    @JvmField var manualMode = false
    private var time = 0f
    @JvmField var sleepTime = 0f
    @JvmField var wakeTime = 0f
    @JvmField var ignoreSchedule = false
    private var timer: DelayedTask? = null
    private var dark = false

    /** The house is dark enough for its rooms to light. */
    val isDark: Boolean
        get() = dark
    private var outsideSchedule = false
    private var forcedOn = false
    private var forced = false
    @JvmField var changeEvent = FunctionSignal()
    private var manualValue = true
    private var darkThreshold = 0.5f
    private var chancePassed = true
    /**
     * NaN until setChance; NaN or 1 makes shouldLight false, so no random cycle runs.
     */
    private var chance = Float.NaN
    private var duration = -1L
    private var transitionDelay = -1L

    private fun shouldLight(): Boolean = dark && !outsideSchedule && chance < 1f

    private fun computeDelay() {
        // A phase lasts a random part of chance * duration when passed and of (1 - chance) *
        // duration when not. With chance 0.3, duration 60000 and a draw of 0.5, the lit-eligible
        // phase is 9000 and off phases reach up to 42000, giving about 30% eligible time.
        transitionDelay = ((if (chancePassed) chance else (1 - chance)) * duration * RandomSource.random.nextFloat()).toLong()
    }

    private fun scheduleTimer() {
        // At most one task is queued; a second call keeps the existing one.
        if (timer != null) return
        timer = room.house.skyState.ticker.addTask(object: DelayedTask(transitionDelay) {
            override fun run(stopped: Boolean) {
                timer = null
                // Flips even when stopped, so removing the task also toggles the phase.
                chancePassed = !chancePassed
                if (stopped) return
                // An active room does not restart the cycle here; a later update can, through
                // syncTimer.
                if (room.isActive) return
                computeDelay()
                update()
            }
        })
    }

    private fun syncTimer() {
        val light = shouldLight()
        // Nothing to do when a task exists exactly when the room could light.
        if ((timer != null) == light) return
        if (light) {
            scheduleTimer()
        } else {
            room.house.skyState.ticker.removeTask(checkNotNull(timer))
        }
    }

    /**
     * This and the other plain setters do not call update; the value takes effect on the next
     * update.
     */
    fun setManualValue(e: Boolean) {
        manualValue = e
    }

    fun setDarkThreshold(g: Float) {
        darkThreshold = g
    }

    fun setForced(r: Boolean) {
        // Nothing here clears forced; once set, forcedOn overrides whenever bodyAlpha is at most
        // 0.7.
        forced = true
        forcedOn = r
        update()
    }

    fun setTime(f: Float) {
        time = f
    }

    fun setChance(l: Float, m: Long) {
        if (l < 0 || l > 1) severe("chance is out of bounds, value=$l")
        chance = l
        duration = m
        // The first phase is drawn with probability chance before the delay for it is computed.
        chancePassed = RandomSource.random.nextFloat() < chance
        computeDelay()
        syncTimer()
    }

    fun update() {
        if (time < 0 || time > 24 || time.isNaN()) severe("RoomLight.update(), time is out of range, value=$time")
        if (sleepTime < 0 || sleepTime > 24) severe("RoomLight.update(), timeSleep is out of range, value=$sleepTime")
        if (wakeTime< 0 || wakeTime > 24) severe("RoomLight.update(), timeWake is out of range, value=$wakeTime")

        val e = room.house.bodyAlpha
        dark = e < darkThreshold
        // Outside when either schedule bound is NaN or, unless ignoreSchedule is set, time falls
        // in the sleep-to-wake hour range.
        outsideSchedule = !(!wakeTime.isNaN() && !sleepTime.isNaN() && (ignoreSchedule || !TimeFormat.isInHourRange(time, sleepTime, wakeTime)))

        var ff = dark && !outsideSchedule && chancePassed
        // Manual mode ignores darkness, schedule and chance; forcing is checked afterwards and
        // wins.
        if (manualMode) ff = manualValue
        if (forced && e <= 0.7f) {
            ff = forcedOn
            // Fires on every forced update, even without a change, and fires again below if lit
            // flips.
            changeEvent(null)
        }

        if (lit != ff) {
            lit = ff
            changeEvent(null)
        }
        syncTimer()
    }

    companion object {
    }
}
