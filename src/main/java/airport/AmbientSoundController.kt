/*
 * Plays the airport ambient loop through its own SoundContext and mutes or unmutes that context
 * with the landscape's play state. start registers a change listener and applies settings once.
 * After that, the settings are reapplied only on full, weather or all-changed moment updates.
 * dispose must be called to unregister the listener.
 */
package airport

import app.task.Sound
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import app.time.FrameTicker
import yo.lib.mp.gl.sound.SoundContext
class AmbientSoundController(private val context: LandscapeContext) {
    /**
     * Holds a FrameTicker that applyVolume advances by hand.
     */
    private var sound = SoundContext(context.soundManager, context).apply {
        ticker = FrameTicker()
    }

    /**
     * The loop is created muted and registered with the sound context.
     */
    private val ambientSound = Sound.create(context.soundManager, "airport/airport_ambient_loop").apply {
        setMuted(true)
        sound.addPlayer(this)
    }

    private val deltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as UpdateDelta
            if (delta.all || delta.weather || delta.momentDelta?.allChanged == true) {
                applyVolume()
            }
        }
    }

    /**
     * volume is fixed at 1, so the NaN checks always pass: looping is turned on, setPan receives
     * 1, and the ticker advances one frame.
     */
    private fun applyVolume() {
        val volume = 1f
        ambientSound.setLooping(volume.isNaN().not())
        if (!volume.isNaN()) {
            ambientSound.setPan(volume)
        }
        checkNotNull(sound.ticker).tick()
    }

    fun dispose() {
        sound.dispose()
        context.onChange.remove(deltaListener)
    }

    fun setPlay(isPlay: Boolean) {
        // Mutes the whole sound context, not just the loop.
        sound.setMuted(!isPlay)
    }

    fun start() {
        context.onChange.add(deltaListener)
        applyVolume()
    }
}
