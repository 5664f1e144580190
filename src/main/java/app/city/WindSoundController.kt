/*
 * Drives wind sound from the landscape context's weather: a context change listener reads the wind
 * speed and refreshes both the sound context and the wind sound. start subscribes and refreshes
 * once, setEnabled toggles the wind sound and muting, and dispose unsubscribes before releasing
 * the sound objects.
 */
package app.city

import app.time.FrameTicker
import app.wind.WindModel
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController as WindSound

class WindSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val sound = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val soundSet = SoundSet(sound)
    private val windSound = WindSound(sound, windModel)
    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as UpdateDelta
            // Weather and full deltas always refresh; other deltas are considered only when the
            // moment reports an astro change.
            if (delta.weather || delta.all) {
                wind = landscapeContext.weather.wind.speed.value.toDouble()
                refreshSounds()
            } else {
                val momentDelta = delta.momentDelta
                if (momentDelta != null && momentDelta.astroChanged) {
                    val v = landscapeContext.weather.wind.speed.value.toDouble()
                    // Only refresh when the wind value has actually changed
                    if (wind != v) {
                        wind = v
                        refreshSounds()
                    }
                }
            }
        }
    }
    /**
     * Starts as NaN, and NaN differs from every value, so the first astro-change check always
     * refreshes.
     */
    private var wind = Double.NaN

    init {
        sound.ticker = FrameTicker()
        // Wind sound stays off until setEnabled(true) is called.
        windSound.enabled = false
    }

    private fun refreshSounds() {
        sound.update()
        windSound.update()
    }

    fun dispose() {
        // The listener is removed first, so no later event can refresh sounds while they are being
        // released.
        landscapeContext.onChange.remove(contextListener)
        soundSet.release()
        windSound.dispose()
        sound.dispose()
    }

    fun setEnabled(b: Boolean) {
        windSound.enabled = b
        sound.setMuted(!b)
    }

    fun start() {
        landscapeContext.onChange.add(contextListener)
        refreshSounds()
    }
}
