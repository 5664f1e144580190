/*
 * Drives cricket sounds from landscape changes. start subscribes to changeEvents and runs a first
 * update. Any later change that marks everything, the weather or the astronomy as changed makes
 * the controller reread the landscape state and update the player. setPlay mutes or unmutes
 * through the sound context, and dispose unsubscribes before releasing that context.
 */
package app.landscape2

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import yo.lib.mp.gl.sound.CricketsSoundPlayer
import yo.lib.mp.gl.sound.SoundContext

class SoundController(private val landscapeContext: LandscapeContext) {

    private var soundManager = SoundContext(landscapeContext.soundManager, landscapeContext)

    private val soundPlayer: CricketsSoundPlayer = CricketsSoundPlayer(soundManager)

    private val listener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The cast throws if a delta of any other type arrives.
            val delta = value.delta as UpdateDelta
            if (delta.allChanged || delta.weatherChanged ||
                    delta.momentDelta?.astroChanged == true)
                updateSounds()
        }
    }


    private fun updateSounds() {
        // The state must be reread before the player updates, so that the update sees the current
        // weather and time.
        soundManager.readLandscapeState()
        soundPlayer.update()
    }

    fun dispose() {
        landscapeContext.changeEvents.remove(listener)
        soundManager.dispose()
    }

    fun setPlay(v: Boolean) {
        soundManager.setMuted(!v)
    }

    fun start() {
        landscapeContext.changeEvents.add(listener)

        updateSounds()
    }
}
