/*
 * Schedules random dog barks on the context's audio queue as a chain of BarkTasks, each of which
 * plays and then schedules the next. A new bark waits up to 60 seconds and gets a random sound and
 * pan. Sounds listed in repeatsBySound then get a short run of repeats of the same sound and pan,
 * counted down in repeatCount. update starts a chain only when none is pending.
 */
package yo.lib.mp.gl.sound

import app.time2.NameHashes
import app.layers.RandomUtils
import rs.core.log
import app.time.DelayedTask
import kotlin.random.Random

class DogSoundPlayer(c: SoundContext) : SoundPlayer(c) {
    private var task: DelayedTask? = null
    private var soundIndex: Int = 0
    private var pan: Float = 0.0f
    /**
     * Maps a sound index to the upper bound passed to randomInt for its repeat run; sounds not
     * listed here play once.
     */
    private val repeatsBySound: Map<Int, Int> = mapOf(
        3 to 4,
        4 to 4,
        5 to 2,
        10 to 4
    )
    private var repeatCount = 0
    private var repeatDelay: Long = 0
    private var cycleIndex: Int = 1
    private val maxIndex: Int = 11

    inner class BarkTask(l: Long, private val i: Int) : DelayedTask(l) {
        public override fun run(isCancellation: Boolean) {
            // Cleared before rescheduling, so that scheduleBark does not remove the task that is
            // running now.
            task = null
            if (isCancellation) {
                return
            }
            playBark(i, pan)
            scheduleSound()
        }
    }

    private fun scheduleBark(i: Int, l: Long) {
        val recentTask = task
        if (recentTask != null) {
            soundContext.requireAudioQueue().remove(recentTask)
        }
        val task = BarkTask(l, i)
        soundContext.requireAudioQueue().add(task)
        this.task = task
    }

    private fun playBark(i: Int, f: Float) {
        val sound = "core/" + getSoundName(i)
        // The volume is 0.5 to 1.0 halved, so 0.25 to 0.5.
        val volume: Float = ((Random.nextFloat() * 0.5f) + 0.5f) * 0.5f
        log("startSound(), " + sound + ", " + "volume=" + volume + ", pan=" + f)
        pool.play(sound, volume, f, 0)
    }

    fun playNextSound() {
        // Cycles through 2, 3 and on up to 11, then back to 1, played centred and separate from
        // the scheduled chain.
        this.cycleIndex++
        if (this.cycleIndex > this.maxIndex) {
            this.cycleIndex = 1
        }
        playBark(this.cycleIndex, 0.0f)
    }

    fun getSoundName(i: Int): String {
        return "dog-" + NameHashes.twoDigits(i)
    }

    fun scheduleSound() {
        // A repeat reuses soundIndex and pan with the short repeatDelay instead of a new random
        // gap.
        if (repeatCount != 0) {
            repeatCount--
            scheduleBark(soundIndex, repeatDelay)
            return
        }

        val delay = (Random.nextFloat() * 60000f).toLong()

        soundIndex = RandomUtils.randomInt(1, maxIndex)
        pan = RandomUtils.randomFloat(-1f, 1f)

        repeatCount = 0
        repeatDelay = 0

        val repeats = repeatsBySound[soundIndex] ?: 0
        if (repeats != 0) {
            repeatCount = RandomUtils.randomInt(2, repeats, RandomUtils.bias()) - 1
            // repeatDelay is 0.2 to 0.7 seconds, skewed by a bias and converted to milliseconds.
            repeatDelay = (RandomUtils.generator.interpolate(0.2f, 0.7f, RandomUtils.bias()) * 1000).toLong()
        }

        scheduleBark(soundIndex, delay)
    }

    fun update() {
        if (this.task != null) {
            return
        }

        scheduleSound()
    }
}
