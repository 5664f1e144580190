/*
 * Plays random horse or cow sounds on its own frame queue and sound pool, apart from any shared
 * sound context. start schedules one AnimalTask, and each task plays its sound and then schedules
 * the next. A single chain therefore runs until a task is cancelled or stop disposes the queue and
 * pool. Muting pauses the queue and stops the pool.
 */
package yo.lib.mp.gl.sound

import app.task.SoundManager
import app.task.SoundFactory
import app.task.SoundPool2
import app.task.FloatEvaluator
import app.time.DelayedTask
import app.time.FrameTicker
import app.layers.RandomUtils
import kotlin.random.Random

class AnimalSoundPlayer(sm: SoundManager, private val type: Int) {
    companion object {
        val snortSounds: Array<String> = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")
        val neighSounds: Array<String> = arrayOf("horse_neigh-01", "horse_neigh-02")
        val mooSounds: Array<String> = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")
        private val mooFarSounds: Array<String> = arrayOf("moo_far-02")
        val neighLongSounds: Array<String> = arrayOf("horse_neigh_long-01")

        val cowSounds: Array<String>
            get() = mooSounds
    }

    private var volumeProvider: FloatEvaluator? = null
    private var period: Float = 0.0f
    private var task: DelayedTask? = null
    private val queue: FrameTicker = FrameTicker()
    private var pool: SoundPool2 = SoundFactory.createPool(sm)

    inner class AnimalTask(l: Long, private val tag: String?) :
        DelayedTask(l) {
        // task is cleared first so that the scheduleSound call below does not try to remove the
        // task that is running now; a cancelled task ends the chain without scheduling another.
        public override fun run(isCancellation: Boolean) {
            task = null
            if (isCancellation) {
                return
            }
            playSound(tag)
            scheduleSound()
        }
    }

    private fun scheduleSound() {

        val rs: Random = Random
        // The delay is uniform from 0 up to twice period: with period 150000 that is 0 to 300000,
        // averaging 150000.
        val delay: Long = (rs.nextFloat() * period * 2).toLong()
        val soundId: String?

        // 0 - horse, 1 - cow
        soundId = when (type) {
            0 -> {
                val rng = rs.nextFloat()
                // One roll sets the horse odds: below 0.05 gives a long neigh (5%), 0.05 to 0.2
                // gives a neigh (15%), and anything else gives a snort (80%).
                when {
                    rng < 0.05 -> RandomUtils.pick(neighLongSounds)
                    rng < 0.2 -> RandomUtils.pick(neighSounds)
                    else -> RandomUtils.pick(snortSounds)
                }
            }
            1 -> RandomUtils.pick(cowSounds)
            else -> null
        }
        // Any pending task is dropped, so only one chain is scheduled at a time.
        val recentTask = task
        if (recentTask != null) queue.remove(recentTask)
        val task = AnimalTask(delay, soundId)
        queue.add(task)
        this.task = task
    }

    fun stop() {
        queue.dispose()
        pool.dispose()
    }

    fun setMuted(mute: Boolean) {
        queue.setPaused(mute)
        // The pending task stays in the paused queue, so unmuting continues the chain without
        // calling start again.
        pool.setPlay(!mute)
    }

    fun setVolumeProvider(provider: FloatEvaluator?) {
        this.volumeProvider = provider
    }

    fun start() {
        period = 150000f
        if (period.isNaN()) {
            return
        }
        scheduleSound()
    }

    fun playSound(name: String?) {
        val soundName = "core/$name"
        var pan = 0.0f

        // Without a provider the volume is 1.
        val vp = volumeProvider
        // The provider's value is used as volume, and pan stays 0.
        val volume = if (vp != null) vp.run() else 1.0f
        pool.play(soundName, volume, pan, 0)
    }
}
