/*
 * Plays a self-rescheduling chain of randomized ambient sounds from the core folder. onStart
 * records the start time and schedules the first sound. Each DelayedTask waits a random delay,
 * plays its sound and then schedules the next one. onStop removes whichever task is pending.
 */
package audio.ambient

import runtime.Clock
import app.layers.RandomUtils
import random.RandomSource
import app.task.SoundManager
import app.text.toIndexString
import app.time.DelayedTask

class AmbientSoundPlayer(soundManager: SoundManager) : AmbientSoundModule(soundManager) {
    private var pendingTask: DelayedTask? = null
    private var startTime: Long = 0
    private var fadeProgress = 0f


    private fun scheduleSound() {
        val run = RandomSource
        val delay = (run.nextFloat() * 2000f).toLong()
        val dt = System.currentTimeMillis() - startTime
        val shouldFade = fadeIn && dt <= 1000 * 15 // fade in during the first 15s
        var volume = 1f
        var name: String? = null
        if (shouldFade) {
            if (fadeIn) {
                val time = dt.toFloat()
                // The fade runs only while fadeIn is set and at most 15000 ms have passed.
                // Example: 6000 ms in gives fadeProgress 0.4.
                fadeProgress = time / (1000 * 15)
            }
        } else {
            fadeProgress = 1f
            // A far sound is picked only when rand is below 0.05. r then selects horse below 0.05,
            // moo below 0.2, rooster below 0.9, and goat otherwise.
            val rand = run.nextFloat()
            if (rand < 0.05) {
                val r = run.nextFloat()
                name = when {
                    r < 0.05 -> "horse_neigh-${RandomUtils.randomInt(1, 2).toIndexString()}"
                    r < 0.2 -> "moo_far-${RandomUtils.randomInt(1, 4).toIndexString()}"
                    r < 0.9 -> "rooster_far-${RandomUtils.randomInt(1, 3).toIndexString()}"
                    else -> "goat_far"
                }
            }
        }

        // a far sound was picked: it plays at full volume on layer 0, no tweet follows
        val layer = if (name != null) 0 else {
            volume = 0.1f
            // During the fade, a nextFloat() below 0.1 forces variant 15 or 5. Otherwise a variant
            // is drawn from tweetVariants.
            val x = if (shouldFade && run.nextFloat() < 0.1) {
                volume = 0.1f
                if (run.nextFloat() < 0.7) 15
                else 5
            } else tweetVariants[RandomUtils.randomInt(0, tweetVariants.size - 1)]
            name = "multi_tweet-${x.toIndexString()}"
            // Variant 5 always plays on layer 0. For other variants, r2 below 0.3 gives
            // randomInt(2, 5) minus one, and r2 below 0.02 gives randomInt(5, 8) minus one
            // instead.
            val r2 = if (x != 5) run.nextDouble() else 0.0
            if (x != 5 && r2 < 0.3f) {
                val baseLayer = RandomUtils.randomInt(2, 5) - 1
                if (r2 < 0.02f) RandomUtils.randomInt(5, 8) - 1
                else baseLayer
            } else 0
        }
        checkNotNull(name)


        val task: DelayedTask = object : DelayedTask(delay) {
            override fun run(canceled: Boolean) {
                // The field is cleared first, so onStop never tries to remove a task that has
                // already run.
                pendingTask = null
                if (canceled) return
                playCoreSound(name as String, volume, layer)
                scheduleSound()
            }
        }
        scheduler().add(task)
        pendingTask = task
    }

    private fun playCoreSound(name: String, volume: Float, layer: Int) {
        val path = "core/$name"
        val balance = RandomUtils.randomFloat(-1f, 1f)
        val coreVolume = 0.2f
        val dist = 1f
        // Example: nextFloat() 0.5 gives 0.7. Then 0.7 × masterVolume × 0.1 × fadeProgress 0.4 =
        // 0.028 × masterVolume.
        val randomVolume = RandomSource.nextFloat() * dist + coreVolume
        val vol = randomVolume * masterVolume() * volume * fadeProgress
        checkNotNull(player()).play(
            path = path,
            volume = vol,
            balance = balance,
            priby = layer
        )
    }

    override fun onStart() {
        startTime = Clock.now()
        scheduleSound()
    }

    override fun onStop() {
        val t = pendingTask
        if (t != null) scheduler().remove(t)
    }

    companion object {
        private val tweetVariants = intArrayOf(
            1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14
        )
    }
}
