/*
 * Plays duck calls at random intervals while the weather allows. update() works out a delay factor
 * from the season check, rainIntensity and tem. When that factor changes, update() drops the
 * queued task and, if the new factor is a number, starts a chain of DelayedTasks on the shared
 * audio queue. Each task plays one random call and then queues the next one.
 */
package yo.lib.sound

import app.layers.RandomUtils
import app.time.DelayedTask
import app.time2.NameHashes
import random.RandomSource
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundPlayer

class DuckMultiSoundController(c: SoundContext) : SoundPlayer(c) {
    var seasonId: String? = null
    var tem = 0f
    var isSunRising = false
    var windSpeed = 0f
    var rainIntensity: String? = null
    var sunElevation = 0f
    internal var pendingEvent: DelayedTask? = null
    /**
     * The delay scale in seconds; NaN means silence. It starts as NaN so that the first update()
     * with a numeric factor starts the chain.
     */
    private var delayFactor: Float = Float.NaN

    internal fun scheduleSound() {
        // Rarely wait four times longer than usual
        val delay = if (RandomSource.nextFloat() < 0.01) {
            // With a factor of 10, this rare branch gives up to 40000 ms, while the usual branch
            // gives up to 10000 ms.
            4 * delayFactor * 1000 * RandomSource.nextFloat()
        } else {
            delayFactor * 1000 * RandomSource.nextFloat()
        }
        val event = object : DelayedTask(delay.toLong()) {
            override fun run(cancelled: Boolean) {
                // Cleared on both paths, so update() never tries to remove a task that has already
                // finished.
                pendingEvent = null
                if (cancelled) {
                    return
                }
                val index = RandomUtils.randomInt(1, 8)
                startSound(index)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.audioQueue).add(event)
        pendingEvent = event
    }

    internal fun startSound(i: Int) {
        val name = "duck-" + NameHashes.formatIndex(i)
        val path = "core/$name"
        var idx = 0
        // Only indices 4 to 7 pick a random variant through idx; all other indices use variant 0.
        if (4 <= i && i < 8) {
            idx = RandomUtils.randomInt(1, 5) - 1
        }
        val pan = RandomUtils.randomFloat(-1f, 1f)
        // The volume ranges from 0.2 up to just under 1.0.
        val volume = 0.2f + 0.8f * RandomSource.nextFloat()
        pool.startSound(path, volume, pan, idx)
    }

    fun update() {
        var delayFactor = Float.NaN
        if (!soundContext.isWinterOrNaked()) {
            // No rain gives a factor of 10, "light" rain doubles it to 20, and any other rain
            // value silences the ducks.
            val factor = if (rainIntensity != null) {
                if (rainIntensity == "light") 20f else Float.NaN
            } else {
                10f
            }
            // Written as a negation so that a NaN tem still allows sound; only a temperature below
            // zero keeps the factor NaN.
            if (!(tem < 0)) {
                delayFactor = factor
            }
        }
        // NaN never equals NaN, so a silent state passes this check every time, but it then only
        // removes a null task and schedules nothing.
        if (this.delayFactor == delayFactor) {
            return
        }
        this.delayFactor = delayFactor
        if (pendingEvent != null) {
            // The old task is removed before a new chain starts, so only one chain runs at a time.
            checkNotNull(soundContext.audioQueue).remove(pendingEvent!!)
        }
        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }
}
