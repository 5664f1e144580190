/*
 * Plays frog calls at random intervals, the same way the duck controller does, but takes its
 * inputs straight from SoundContext. update() builds a delay factor from the season check, wind,
 * night, precipitation type and rain level, and NaN means silence. A change in the factor removes
 * the queued task and, if the factor is numeric, restarts a self-rescheduling chain on the audio
 * queue. The sound name is chosen when each task is created, not when it fires.
 */
package yo.lib.sound

import app.layers.RandomUtils
import app.time.DelayedTask
import app.time2.NameHashes
import util.Interpolation
import random.RandomSource
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundPlayer

class FrogMultiSoundController(c: SoundContext) : SoundPlayer(c) {
    internal var pendingEvent: DelayedTask? = null
    private var delayFactor: Float = Float.NaN

    internal fun scheduleSound() {
        val delay: Long
        // There is a 3% chance of a delay four times longer; with a factor of 10 that allows up to
        // 40000 ms instead of 10000 ms.
        delay = if (RandomSource.nextFloat() < 0.03) {
            (delayFactor * 4 * 1000f * RandomSource.nextFloat()).toLong()
        } else (delayFactor * 1000f * RandomSource.nextFloat()).toLong()
        val name = "frog-" + NameHashes.formatIndex(RandomUtils.randomInt(1, 12))
        val event = object : DelayedTask(delay) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) {
                    return
                }
                startSound(name)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.audioQueue).add(event)
        pendingEvent = event
    }

    internal fun startSound(name: String) {
        pool.startSound("core/$name", 0.2f + 0.8f * RandomSource.nextFloat(), RandomUtils.randomFloat(-1f, 1f), 0)
    }

    fun update() {
        var delayFactor = Float.NaN
        val soundContext = soundContext
        if (!soundContext.isWinterOrNaked()) {
            var factor = 10f
            // At night, or with unknown wind, the factor stays at 10. A windSpeed of 1 or more
            // also leaves it at 10.
            if (soundContext.windSpeed.isNaN() || soundContext.isNight) {
                // skip
            } else if (soundContext.windSpeed < 0) {
                // The factor is scaled by Interpolation.map over windSpeed -1..0 onto 1..0.1, so
                // windSpeed -1 keeps 10 and windSpeed 0 gives 1.
                factor *= Interpolation.map(soundContext.windSpeed.toFloat(), -1f, 0f, 1f, 0.1f)
            } else if (soundContext.windSpeed < 1) {
                // For windSpeed in 0..1 the mapping runs from 0.1 back up to 1; for example, 0.5
                // gives a multiplier of 0.55, so the factor becomes 5.5.
                factor *= Interpolation.map(soundContext.windSpeed.toFloat(), 0f, 1f, 0.1f, 1f)
            }
            val type = soundContext.precipitationType
            if (type != null) {
                // Light precipitation doubles the delay, and any other non-null type silences the
                // frogs.
                if (type == "light") {
                    factor *= 2f
                } else {
                    factor = Float.NaN
                }
            }
            // A negative rainLevel overrides everything above and silences the frogs.
            if (soundContext.rainLevel < 0) {
                factor = Float.NaN
            }
            delayFactor = factor
        }
        if (this.delayFactor == delayFactor) {
            return
        }
        this.delayFactor = delayFactor
        // The pending task is removed before rescheduling, so that two chains never overlap.
        if (pendingEvent != null) {
            checkNotNull(soundContext.audioQueue).remove(pendingEvent!!)
        }
        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }
}
