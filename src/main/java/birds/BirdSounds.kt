/*
 * Plays a bird's call at random intervals, with volume set by the bird's depth and stereo pan by
 * its horizontal position on screen. resetInterval picks the interval range by kind and arms the
 * countdown. update counts the countdown down with scaled time, and at zero playSound plays a call
 * and arms it again. Until resetInterval runs, the countdown is NaN and update does nothing.
 */
package birds

import app.layers.WeightedPicker
import debug.DebugFlags
import app.util.DelayRange

class BirdSounds(private val bird: Bird) {
    private var timeLeft: Float = Float.NaN
    private var interval = longInterval

    fun onAttach() {
    }

    private fun playSound() {
        val sound = when(bird.kind) {
            "seagull" -> sounds.pick()
            else -> "crow-01"
        }
        val scene = bird.scene
        val pos = bird.position
        val view = bird.displayObject
        val kDist = scene.scale
        val kFar = 0f
        // With kFar at 0 this is (z / scale * 0.8 + 0.2) * 0.3, so z equal to scale gives 0.3 and
        // z of 0 gives 0.06.
        val volume = ((pos.z - kFar) * 0.8f / (kDist - kFar) + 0.2f) * 0.3f
        // pan ranges from -1 (left edge) to 1 (right edge)
        val pan = view.x / scene.width * 2 - 1
        scene.soundPool?.startSound("core/" + sound, volume, pan, 0)
        resetTimer()
    }

    private fun resetTimer() {
        timeLeft = interval.randomValue().toLong().toFloat()
    }

    fun resetInterval() {
        interval = longInterval
        if (bird.kind == "seagull") interval = shortInterval
        resetTimer()
    }

    fun update(t: Long) {
        if (timeLeft.isNaN()) return
        timeLeft -= t / DebugFlags.timeScale
        if(timeLeft <= 0) {
            playSound()
        }
    }

    companion object {

        private val sounds = WeightedPicker(*arrayOf(
               1f to "seagull1.ogg",
                1f to "seagull2.ogg",
                6f to "seagull3.ogg",
                1f to "seagull4.ogg",
                6f to "seagull5.ogg",
                6f to "seagull6.ogg",
                1f to "seagull7.ogg",
                1f to "seagull8.ogg",
                ))
        private val longInterval = DelayRange(start = 0f, end = 120_000f)
        private val shortInterval = DelayRange(start = 0f, end = 48_000f)
    }

}
