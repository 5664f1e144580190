/*
 * Plays one wind loop whose volume follows the wind model. The loop is registered with the sound
 * context for mute and dispose, and a listener on the model's changed event recomputes the volume.
 * volumeFactor is 0 until start sets it to 1, so changes before then leave the volume at 0.
 * dispose removes the listener and releases the loop.
 */
package yo.lib.mp.gl.sound

import app.task.SoundInstance
import app.task.SoundPool2
import app.wind.WindModel
import util.Interpolation
import rs.core.log
import rs.core.event.ObjectEventListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class WindSoundController(lc: SoundContext, private val wind: WindModel) {
    private var soundName: String? = null
    private var loop: SoundInstance
    private var volumeFactor = 0f
    var enabled = true
    private val changeListener = ObjectEventListener<Any?> {
        updateVolume()
    }

    init {
        loop = SoundPool2.createSound(lc.soundManager, "core/wind_loop.ogg")
        lc.addLoop(loop)
        wind.changed.add(changeListener)
    }

    fun dispose() {
        wind.changed.remove(changeListener)
        loop.dispose()
    }

    fun setSoundName(value: String) {
        loop.title = value
        this.soundName = value
    }

    /** Names the wind loop after the landscape it plays in, as the landscape's other sounds are. */
    fun setLandscapeName(value: String?) {
        loop.title = value
    }

    /**
     * Applies the current wind to the loop's volume.
     */
    fun update() {
        updateVolume()
    }

    fun start() {
        volumeFactor = 1.0f
        // The volume is set before play so that the loop starts at the current wind's level.
        updateVolume()
        loop.play()
    }

    private fun updateVolume() {
        // A NaN factor skips the update entirely and keeps the previous volume.
        if (volumeFactor.isNaN()) {
            log("WindSoundController.updateVolume() skipped because volumeFactor is NaN")
            return
        }
        val windSpeed = wind.windSpeed

        // The squared wind speed is mapped from 4 to 400 onto 0.08 to 1, multiplied by
        // volumeFactor and clamped to 0 to 1: a speed of 2 gives 0.08 and a speed of 20 gives 1.
        loop.setVolume2(
            min(
                1f,
                max(
                    0f,
                    volumeFactor * Interpolation.map(
                        abs(windSpeed * windSpeed),
                        4f * 1f,
                        4f * 100f,
                        0.08f,
                        1f
                    )
                )
            )
        )
    }
}
