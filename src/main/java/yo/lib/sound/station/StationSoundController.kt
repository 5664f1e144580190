/*
 * Plays the station's wind, bird and cricket sounds in step with the landscape. One SoundContext
 * is built from the landscape's sound manager and shared by the ambient, wind, bird and cricket
 * players. start subscribes to landscape changes and syncs once. After that, a full or reset
 * change, or a change in sun elevation, refreshes the context and then updates wind, birds and
 * crickets in that order. dispose unsubscribes first and then tears down the players and the
 * context.
 */
package yo.lib.sound.station

import landscape4.LandscapeContext
import landscape4.UpdateDelta
import app.time.FrameTicker
import app.wind.WindModel
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import yo.lib.mp.gl.sound.BirdSoundPlayer
import yo.lib.mp.gl.sound.CricketsSoundPlayer
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

/**
 * Drives the station sounds from landscape context changes.
 */
class StationSoundController(private val context: LandscapeContext, windModel: WindModel) {
    /**
     * Built first because each player below takes it in its constructor.
     */
    private val soundContext: SoundContext = SoundContext(context.soundManager, context)
    private val ambientController = StationAmbientSoundController(soundContext)
    private val windController = WindSoundController(soundContext, windModel)
    private val birdMultiController = BirdSoundPlayer(soundContext)
    private val cricketController = CricketsSoundPlayer(soundContext)

    private var currentSunElevation = Double.NaN

    init {
        // The ticker is set here, before start can run any update.
        soundContext.ticker = FrameTicker()
        // Wind begins disabled, though reflectModel still calls its update.
        windController.enabled = false
    }

    private fun reflectModel() {
        // Refreshed before the players so that each one reads current state.
        soundContext.refresh()
        windController.update()
        birdMultiController.update()
        cricketController.update()
    }

    fun dispose() {
        // Unsubscribing comes first so that no landscape change reaches players that are being
        // torn down.
        context.onChange.unsubscribe(onLandscapeContextChange)
        ambientController.dispose()
        windController.stop()
        soundContext.dispose()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPlaying(value)
    }

    fun start() {
        // The listener is added first, and reflectModel then syncs the players to the current
        // state at once.
        context.onChange.addListenerNow(onLandscapeContextChange)
        reflectModel()
    }

    /**
     * Each event must be a DeltaEvent carrying an UpdateDelta; any other type fails the casts with
     * ClassCastException.
     */
    private val onLandscapeContextChange = ObjectEventListener<Any?> { event: Any? ->
        val delta = (event as DeltaEvent).delta as UpdateDelta
        // A full or reset delta records the elevation and reflects unconditionally, skipping the
        // moment checks.
        if (delta.all || delta.reset) {
            currentSunElevation = context.model.astroModel.sunMoonState.sun.elevation
            reflectModel()
            return@ObjectEventListener
        }
        val momentDelta = delta.moment
        if (momentDelta != null) {
            // Only astro-changed moment deltas matter, and only when the elevation really moved;
            // 12.5 followed by 12.5 does nothing.
            if (momentDelta.astroChanged) {
                val value = context.model.astroModel.sunMoonState.sun.elevation
                if (currentSunElevation != value) {
                    currentSunElevation = value
                    reflectModel()
                }
            }
        }
    }
}
