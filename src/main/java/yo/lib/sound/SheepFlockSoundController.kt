/*
 * Plays a faint distant "goat_far" sound at random intervals of up to two minutes. update() starts
 * or stops the chain whenever the sign of the context's windSpeed flips. Each task clears
 * pendingEvent, plays the sound and queues the next task on the shared audio queue.
 */
package yo.lib.sound

import app.time.DelayedTask
import random.RandomSource
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundPlayer

class SheepFlockSoundController(c: SoundContext) : SoundPlayer(c) {
    internal var pendingEvent: DelayedTask? = null
    /**
     * The volume becomes 0.01 to 0.11 times this factor, which stays at 1 in the code shown.
     */
    private var volumeFactor = 1f
    private var isRunning = false
    /**
     * A fixed stereo position used for every call; the owner sets it.
     */
    var pan = 0f

    internal fun scheduleSound() {
        // 2 min
        var delay = 60000 * 2 * RandomSource.nextFloat()
        val name = "goat_far"
        pendingEvent = object : DelayedTask(delay.toLong()) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) {
                    return
                }
                startSound(name)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.audioQueue).add(pendingEvent!!)
    }

    internal fun startSound(name: String) {
        pool.startSound("core/$name", volumeFactor * (0.01f + 0.1f * RandomSource.nextFloat()), pan, 0)
    }

    fun update() {
        var soundContext = soundContext
        // A NaN windSpeed compares false here, so unknown wind counts as stopped.
        val newIsRunning = soundContext.windSpeed >= 0
        if (isRunning == newIsRunning) {
            return
        }
        // The queued task is removed on every state change, so a restart never leaves two chains
        // running.
        if (pendingEvent != null) {
            checkNotNull(soundContext.audioQueue).remove(pendingEvent!!)
        }
        isRunning = newIsRunning
        if (!newIsRunning) {
            return
        }
        scheduleSound()
    }
}
