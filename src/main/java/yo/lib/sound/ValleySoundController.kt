/*
 * Builds the sound setup for a valley landscape. It creates one SoundContext that uses a
 * FrameTicker as its audio queue, several players that share that context, a chime scheduler and a
 * sheep flock panned to 0.5. start() subscribes to landscape change events and syncs once. After
 * that, only full, weather or astronomical changes trigger reflectModel(), which re-reads the
 * landscape state before updating each player. setPlay() mutes the context and toggles the chimes,
 * and dispose() unsubscribes and releases the owned parts.
 */
package yo.lib.sound

import app.sound.ChimeScheduler
import app.time.FrameTicker
import app.wind.WindModel
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import yo.lib.mp.gl.sound.BirdSoundPlayer
import yo.lib.mp.gl.sound.CricketsSoundPlayer
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext: SoundContext
    private val onLandscapeContextChange: ObjectEventListener<DeltaEvent>
    private val windController: WindSoundController
    private val birdMultiController: BirdSoundPlayer
    private val cricketController: CricketsSoundPlayer
    private val clockController: ChimeScheduler
    private val sheepFlockController: SheepFlockSoundController

    init {
        soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
        // The queue must be set before any player schedules a task, because scheduleSound calls
        // checkNotNull on it.
        soundContext.audioQueue = FrameTicker()
        windController = WindSoundController(soundContext, windModel)
        windController.enabled = false
        birdMultiController = BirdSoundPlayer(soundContext)
        cricketController = CricketsSoundPlayer(soundContext)
        clockController = ChimeScheduler(landscapeContext.soundManager, landscapeContext)
        clockController.setVolume(0.1f)
        sheepFlockController = SheepFlockSoundController(soundContext)
        sheepFlockController.pan = 0.5f
        onLandscapeContextChange = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                // The cast throws if the event carries any other delta type.
                val delta = value.delta as UpdateDelta
                if (delta.allChanged || delta.weatherChanged) {
                    reflectModel()
                    // The early return stops a weather change that also carries an astronomical
                    // change from syncing twice.
                    return
                }
                val astroDelta = delta.momentDelta
                if (astroDelta != null && astroDelta.astroChanged) {
                    reflectModel()
                }
            }
        }
    }

    private fun reflectModel() {
        // The state is read first so that every update below sees fresh values.
        soundContext.readLandscapeState()
        windController.start()
        birdMultiController.update()
        cricketController.update()
        sheepFlockController.update()
    }

    fun dispose() {
        // This mirrors the listener added in start(), so no event reaches the players after they
        // are disposed.
        landscapeContext.changeEvents.removeListener(onLandscapeContextChange)
        clockController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(play: Boolean) {
        soundContext.setMuted(!play)
        clockController.setEnabled(play)
    }

    fun start() {
        landscapeContext.changeEvents.addListener(onLandscapeContextChange)
        reflectModel()
    }
}
