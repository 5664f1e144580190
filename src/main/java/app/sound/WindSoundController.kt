/*
 * Drives the wind sound from landscape changes. start subscribes to changeEvents and applies the
 * wind once. Each applied change rereads the landscape state and starts the wind player. Full and
 * weather changes always reapply, while astronomy-only changes reapply only when the wind speed
 * differs from the cached windSpeed. dispose unsubscribes and then releases the holder, the player
 * and the context, in that order.
 */
package app.sound

import app.time.FrameTicker
import app.wind.WindModel
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController as WindSoundPlayer

class WindSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {

    private var soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)

    private var soundHolder = ChimeSoundHolder(soundContext)

    private var windSoundPlayer: WindSoundPlayer = WindSoundPlayer(soundContext, windModel)


    private val listener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as UpdateDelta
            when {
                // when takes the first true branch, so a weather change that comes with an
                // astronomy change is handled here only.
                delta.allChanged || delta.weatherChanged -> {
                    windSpeed = landscapeContext.momentModel.momentWeather.wind.speed.value.toDouble()
                    applyWind()
                }
                delta.momentDelta?.astroChanged == true -> {
                    val newSpeed = landscapeContext.momentModel.momentWeather.wind.speed.value.toFloat()
                    if (windSpeed != newSpeed.toDouble()) {
                        windSpeed = newSpeed.toDouble()
                        applyWind()
                    }
                }
            }
        }
    }

    /**
     * NaN never equals any number, so the first astronomy-only change always applies the wind.
     */
    private var windSpeed = Double.NaN

    private fun applyWind() {
        soundContext.readLandscapeState()
        windSoundPlayer.start()
    }

    fun dispose() {
        landscapeContext.changeEvents.remove(listener)
        soundHolder.dispose()
        windSoundPlayer.dispose()
        soundContext.dispose()
    }

    fun setPlay(v: Boolean) {
        soundContext.setMuted(!v)
    }

    fun start() {
        landscapeContext.changeEvents.add(listener)
        applyWind()
    }

    /**
     * Kotlin runs initializers in declaration order, so soundContext and windSoundPlayer already
     * exist when this block runs.
     */
    init {
        soundContext.audioQueue = FrameTicker()
        // The player starts disabled.
        windSoundPlayer.enabled = false
    }
}
