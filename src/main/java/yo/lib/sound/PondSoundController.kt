/*
 * Drives pond ambience. It creates and registers its own sound pool, owns the frog and duck
 * controllers, and updates them on every update() call. Separately, it schedules goose, heron or
 * crane calls through a self-rescheduling DelayedTask chain. That chain runs only outside winter
 * and only while windSpeed is a positive number. Stronger wind gives shorter waits. Every change
 * in the delay factor cancels the queued task before a new chain starts.
 */
package yo.lib.sound

import app.layers.RandomUtils
import app.task.SoundFactory
import app.task.SoundPool2
import app.time.DelayedTask
import app.time2.NameHashes
import util.Interpolation
import random.RandomSource
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundPlayer

class PondSoundController(c: SoundContext) : SoundPlayer(c) {
    internal var pendingEvent: DelayedTask? = null
    private var delayFactor: Float = Float.NaN
    private val soundPool: SoundPool2
    private val frogController: FrogMultiSoundController
    private val duckController: DuckMultiSoundController

    init {
        // The pool is added to the context at construction time, before either child controller is
        // created.
        soundPool = SoundFactory.createPool(c.soundManager)
        soundContext.addPool(soundPool)
        frogController = FrogMultiSoundController(c)
        duckController = DuckMultiSoundController(c)
    }

    internal fun scheduleSound() {
        // Unlike the frog and duck controllers, this one has no rare long-delay branch.
        val delay = (delayFactor * 1000 * RandomSource.nextFloat()).toLong()
        val r = RandomSource.nextFloat()
        var name: String? = null
        // About 30% of calls are geese, 30% are herons, and the rest are the single crane call.
        if (r < 0.3) {
            name = "goose-" + NameHashes.formatIndex(RandomUtils.randomInt(1, 3))
        } else if (r < 0.6) {
            name = "heron-" + NameHashes.formatIndex(RandomUtils.randomInt(1, 3))
        } else if (r < 1) {
            name = "crane-01"
        }
        val path = "core/$name"
        val event = object : DelayedTask(delay) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) {
                    return
                }
                val pan = RandomUtils.randomFloat(-1f, 1f)
                val volume = 0.2f + 0.8f * RandomSource.nextFloat()
                pool.startSound(path, volume, pan, 0)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.audioQueue).add(event)
        pendingEvent = event
    }

    fun update() {
        // The child controllers update on every call, even when this controller returns early
        // below.
        frogController.update()
        duckController.update()
        val soundContext = soundContext
        val windSpeed = soundContext.windSpeed
        var delayFactor = Float.NaN
        if (!soundContext.isWinterOrNaked() && !windSpeed.isNaN() && windSpeed > 0) {
            // Here windSpeed 0 maps to 10 and windSpeed 8 maps to 1, then the result is multiplied
            // by 50. For example, windSpeed 4 gives 5.5 × 50 = 275, which allows waits of up to
            // 275 s.
            delayFactor = Interpolation.map(windSpeed.toFloat(), 0f, 8f, 10f, 1f) * 50f
        }
        if (this.delayFactor == delayFactor) {
            return
        }
        this.delayFactor = delayFactor
        // Removing the queued task keeps only one call chain alive when the factor changes.
        if (pendingEvent != null) {
            soundContext.requireAudioQueue().remove(pendingEvent!!)
        }
        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }
}
