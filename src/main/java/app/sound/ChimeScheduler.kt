/*
 * Schedules clock chimes from the landscape clock. While the clock is live and chimes are enabled,
 * a DelayTimer calls checkTime, which plays hour, half-hour or quarter-hour sounds on minute
 * boundaries. Hour strikes are handed to a ChimePlayback script, which calls back into playSound
 * and getLandscapeSound. Clock changes and setEnabled both go through updateTimerState to start or
 * stop the timer. All sounds share one sound pool that is scaled by volume and muted while
 * disabled.
 */
package app.sound

import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool2
import app.time.DelayTimer
import app.time.Moment
import app.time.TimeUtils
import app.time.TimelineController
import rs.core.event.ObjectEventListener
import landscape4.LandscapeContext

class ChimeScheduler(soundManager: SoundManager, context: LandscapeContext) {
    private val clock: Moment = context.clock
    private val soundChannel: SoundPool2 = SoundFactory.createSoundPool(soundManager)
    private var enabled = false
    private var volume = 1f
    /**
     * -1 means no minute has been seen yet, so the first check only records the minute and plays
     * nothing.
     */
    private var lastMinute: Long = -1
    private var currentChime: ChimePlayback? = null
    private val landscapeSound: TimelineController = context.renderer.timeline

    private var timer = DelayTimer(1000L)

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            checkTime()
        }
    }

    fun getLandscapeSound(): TimelineController {
        return landscapeSound
    }

    private val clockListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateTimerState()
        }
    }

    init {
        clock.changeEvent.add(clockListener)
        updateTimerState()
    }

    private fun checkTime() {
        val minutes = TimeUtils.toMinutes(clock.localMs)
        if (minutes != lastMinute) {
            // Chime only when exactly one minute has passed since the previous check
            if (lastMinute != -1L && minutes - lastMinute == 1L) {
                // For example, minutes 750 gives minute 30 and hours 12, and minutes 1455 gives
                // minute 15 and hours 0.
                val minute = (minutes % 60).toInt()
                val hours = (minutes / 60.0f % 24.0f).toInt()
                if (minute % 60 == 0) {
                    this.playHourChime(hours)
                } else if (minute == 30) {
                    playHalfHourChime()
                } else if (minute == 15 || minute == 45) {
                    playQuarterHourChime()
                }
            }
            lastMinute = minutes
        }
    }

    /**
     * Starts or stops the timer; it runs only while the clock is live and chimes are enabled.
     */
    private fun updateTimerState() {
        val enabled = clock.isLive && enabled
        // Returning early when the timer already matches keeps the listener from being added or
        // removed twice.
        if (timer.isRunning() == enabled) return
        timer.setRunning(enabled)
        if (enabled) {
            timer.tickEvent.add(timerListener)
            // This immediate check records lastMinute as soon as the timer starts.
            checkTime()
        } else {
            timer.tickEvent.remove(timerListener)
        }
    }

    fun cuckoo() {
        playSound("cuckoo_chime", 1f)
    }

    fun playHourChime(i: Int) {
        // Any strike still playing is cancelled before a new one replaces it.
        currentChime?.cancel()
        currentChime = ChimePlayback(this)
        val p = currentChime!!
        val i1 = i % 12
        // Hours 0 and 12 give 12 strikes, and hour 15 gives 3.
        p.maxChimes = if (i1 == 0) 12 else i1
        p.setMelody(null)
        // At hours 12 and 20 the melody plays first, and the strikes follow after the delay.
        if (i == 12 || i == 20) {
            p.setMelody("chimes_melody")
            p.setDelay(2000f)
        }
        p.start()
        // The new script follows the scheduler's current enabled flag.
        p.isEnabled = enabled
    }

    private fun playQuarterHourChime() {
        playSound("chimes_quarter_hour")
    }

    private fun playHalfHourChime() {
        playSound("chimes_half_hour")
    }

    fun dispose() {
        currentChime?.cancel()
        currentChime = null
        soundChannel.dispose()
        // The listener is only attached while the timer runs, so both are undone only in that
        // case.
        if (timer.isRunning()) {
            timer.tickEvent.remove(timerListener)
            timer.setRunning(false)
        }
        clock.changeEvent.remove(clockListener)
    }

    fun setVolume(v: Float) {
        volume = v
    }

    fun setEnabled(v: Boolean) {
        if (enabled == v) return
        enabled = v
        updateTimerState()
        soundChannel.setMuted(!enabled)
        // A strike that is already playing is switched along with the scheduler.
        currentChime?.isEnabled = enabled
    }

    fun playSound(name: String, volume: Float = 1f) {
        // For example, volume 0.5 with this.volume 0.8 gives 0.4, and the 1f factor leaves the
        // value unchanged.
        val finalVolume = volume * 1f * this.volume
        val sound = "core/" + name
        soundChannel.startSound(sound, finalVolume, 0.0f, 0)
    }
}
