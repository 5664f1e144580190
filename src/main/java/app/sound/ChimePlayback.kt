/*
 * Plays the hour strike as a script. onResume either starts a melody and waits out the delay, or
 * strikes at once. It then listens to the host timeline's changed events and treats the timeline's
 * currentTime as the elapsed step. Strikes repeat every chimeInterval until chimeCount passes
 * maxChimes, and then finish is called. onPause removes the tick listener.
 */
package app.sound

import rs.core.event.ObjectEventListener
import script.Script

class ChimePlayback(private val host: ChimeScheduler) : Script() {

    var maxChimes: Int = 1
    /**
     * Interval between hour chimes.
     */
    var chimeInterval = 3000f
    private var melody: String? = null
    private var chimeTimer = 0f
    private var chimeCount: Int = 0
    /**
     * Delay after the melody starts before the hour chimes begin.
     */
    private var delay = 0f
    private var delayTimer = 0f

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = host.getLandscapeSound().currentTime
            // A nonzero delayTimer means the melody pause is still running, and a zero chimeTimer
            // means no strike is pending.
            if (delayTimer == 0f) {
                if (chimeTimer != 0f) {
                    chimeTimer -= dt
                    if (chimeTimer <= 0) {
                        chimeCount++
                        chimeTimer = chimeInterval
                        // With maxChimes 3 and no melody, onResume strikes at count 1 and ticks
                        // strike at counts 2 and 3. At count 4 the script finishes, so exactly
                        // three strikes sound.
                        if (chimeCount > maxChimes) {
                            chimeTimer = 0f
                            finish()
                        } else {
                            host.playSound("chimes_1_hour")
                        }
                    }
                }
            } else {
                delayTimer -= dt
                if (delayTimer <= 0) {
                    delayTimer = 0f
                    // Once the melody pause is over, the first strike comes one chimeInterval
                    // later rather than at once.
                    chimeTimer = chimeInterval
                }

            }
        }
    }

    fun setDelay(v: Float) {
        delay = v
    }

    fun setMelody(melody: String?) {
        this.melody = melody
    }

    override fun onPause() {
        host.getLandscapeSound().changed.remove(tickListener)
    }

    override fun onResume() {
        val me = this.melody
        if (me != null) {
            delayTimer = delay
            host.playSound(me)
        } else {
            // Without a melody the first strike is played here, so it counts toward maxChimes.
            chimeTimer = chimeInterval
            chimeCount++
            host.playSound("chimes_1_hour")
        }
        host.getLandscapeSound().changed.add(tickListener)
    }

    companion object
}
