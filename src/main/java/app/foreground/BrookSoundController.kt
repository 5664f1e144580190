package app.foreground

import app.task.SoundInstance
import app.task.SoundPool2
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

/**
 * Sounds of a landscape with a brook: the running water loop, the wind, birds by day and crickets
 * on warm evenings. They follow the landscape context (weather and sun) while active and are
 * muted while the landscape is not playing.
 */
class BrookSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val windController: WindSoundController
    private val birds: BirdSoundPlayer
    private val crickets: CricketsSoundPlayer
    private val brookLoop: SoundInstance
    private var active = false

    private val onLandscapeContextChange = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as UpdateDelta
            // Only full, weather or astro changes touch the sounds.
            if (delta.allChanged || delta.weatherChanged) {
                reflectModel()
                return
            }
            val astroDelta = delta.momentDelta
            if (astroDelta != null && astroDelta.astroChanged) {
                reflectModel()
            }
        }
    }

    /**
     * Sounds play only while this is true; false mutes every loop and player.
     */
    var isPlay: Boolean = false
        set(value) {
            field = value
            soundContext.setMuted(!value)
        }

    init {
        // The players schedule on the audio queue, so it is set before any of them is made.
        soundContext.audioQueue = FrameTicker()
        windController = WindSoundController(soundContext, windModel)
        birds = BirdSoundPlayer(soundContext)
        crickets = CricketsSoundPlayer(soundContext)
        brookLoop = SoundPool2.createSound(landscapeContext.soundManager, BROOK_LOOP)
        brookLoop.title = "brook@" + landscapeContext.name
        brookLoop.setVolume2(BROOK_VOLUME)
        soundContext.addLoop(brookLoop)
        soundContext.setMuted(true)
    }

    fun activate() {
        if (active) return
        active = true
        landscapeContext.changeEvents.addListener(onLandscapeContextChange)
        reflectModel()
        soundContext.setMuted(!isPlay)
    }

    /**
     * Stops following the context and releases every sound; the controller is not reused.
     */
    fun deactivate() {
        if (active) {
            landscapeContext.changeEvents.removeListener(onLandscapeContextChange)
            active = false
        }
        windController.dispose()
        soundContext.dispose()
    }

    private fun reflectModel() {
        // Read first so every player sees the same fresh landscape state.
        soundContext.readLandscapeState()
        windController.start()
        birds.update()
        crickets.update()
    }

    companion object {
        /** Placeholder sound name and volume: the original brook sound is not in the tree. */
        const val BROOK_LOOP = "core/brook_loop.ogg"
        const val BROOK_VOLUME = 0.5f
    }
}
