/*
 * Builds one SoundContext over the landscape's sound manager and hands it to every sound
 * controller, plus a looping clip registered with the context. start subscribes contextListener to
 * landscape changes and runs updateAll. After that, full, weather or astronomical moment changes
 * rerun updateAll, which refreshes the context before each controller. dispose unsubscribes and
 * disposes the wind controller and the context. setEnabled mutes or unmutes through the context.
 */
package app.ambience

import app.task.SoundInstance
import app.task.SoundPool2
import app.time.FrameTicker
import app.wind.WindModel
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import yo.lib.mp.gl.sound.EffectSound
import yo.lib.mp.gl.sound.RainSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.ThunderSound
import yo.lib.mp.gl.sound.WindSoundController
/**
 * Controls the sounds of a landscape.
 */
class LandscapeSounds(landscapeContext: LandscapeContext, windModel: WindModel) {
  private val landscapeContext: LandscapeContext
  private var soundContext: SoundContext
  private var windSound: WindSoundController
  private val effectSound: EffectSound
  val rainSound: RainSound
  private val animalSound: AnimalSound
  private val thunderSound: ThunderSound
  private val loopSound: SoundInstance
  private val contextListener: ObjectEventListener<DeltaEvent> = object : ObjectEventListener<DeltaEvent> {
    override fun onEvent(value: DeltaEvent) {
      val delta = value.delta as UpdateDelta
      if (delta.allChanged || delta.weatherChanged) {
        updateAll()
      } else {
        val moment = delta.momentDelta
        // Moment changes that are not astronomical leave the sounds untouched.
        if (moment != null && moment.astroChanged) {
          updateAll()
        }
      }
    }
  }

  init {
    this.landscapeContext = landscapeContext
    // soundManager must be non-null; otherwise construction fails with IllegalStateException.
    val stage = landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
    val soundContext = SoundContext(stage, landscapeContext)
    this.soundContext = soundContext
    windSound = WindSoundController(soundContext, windModel)
    val stage2 = landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
    soundContext.ticker = FrameTicker()
    effectSound = EffectSound(soundContext)
    rainSound = RainSound(soundContext)
    animalSound = AnimalSound(soundContext)
    thunderSound = ThunderSound(soundContext)
    // The loop clip is titled with the landscape name and added to the shared context.
    loopSound = SoundPool2.create(stage2, "core/naked_loop.ogg")
    loopSound.title = landscapeContext.name
    soundContext.addSound(loopSound)
    val windSound = this@LandscapeSounds.windSound
    windSound.setLandscapeName(landscapeContext.landscape.name)
  }

  private fun updateAll() {
    // The context is updated before the controllers that read from it, such as AnimalSound reading
    // windSpeed.
    soundContext.update()
    windSound.update()
    effectSound.update()
    rainSound.update()
    animalSound.update()
    thunderSound.update()
  }

  fun dispose() {
    val context = landscapeContext
    context.onChange.remove(contextListener)
    windSound.dispose()
    soundContext.dispose()
    loopSound.play2()
  }

  fun setEnabled(enabled: Boolean) {
    soundContext.setMuted(!enabled)
  }

  fun start() {
    // The listener added here is the one dispose removes.
    landscapeContext.onChange.add(contextListener)
    windSound.start()
    updateAll()
  }
}
