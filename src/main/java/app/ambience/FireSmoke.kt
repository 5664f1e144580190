/*
 * Shows a smoke sprite whose playback follows a daily FireMonitor schedule of on and off events,
 * or stays on when DebugFlags.isDebug is set. onStartShallow builds the monitor and sprite.
 * onAttachShallow adds the sprite, subscribes fireListener and applies the current state, and
 * onDetach undoes both. Weather or full updates rerun updateSmoke, which sets wind, color and
 * opacity. Day changes only recolor, and monitor events only toggle playback through
 * updatePlayState.
 */
package app.ambience

import debug.DebugFlags
import app.smoke.SmokeSprite
import app.time.FireEvent
import app.time.FireMonitor
import landscape.YoStage
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.SpriteTree
import landscape4.LandscapeContext
import landscape4.UpdateDelta
/**
 * Smoke that is shown while the fire is on according to a daily schedule.
 */
class FireSmoke(pseudoZ: Float) : LandscapePart("smoke") {
  private lateinit var smoke: SmokeSprite
  private lateinit var fireMonitor: FireMonitor

  init {
    this.pseudoZ = pseudoZ
  }

  private val fireListener: ObjectEventListener<FireEvent> = object : ObjectEventListener<FireEvent> {
    override fun onEvent(value: FireEvent) {
      updatePlayState()
    }
  }

  private fun isFireOn(): Boolean = fireMonitor.getCurrentState() == "on" || forceFireOn

  private fun updateSmoke() {
    // A NaN temperature becomes 0 because the value is written into the sprite's opacity below.
    var temperature: Float = context2.getWeather().temperature.getValue()
    if (temperature.isNaN()) {
      temperature = 0f
    }

    // Falls back to 10 when wind speed is NaN, and debug builds override it to 5.
    var emitRate: Float = context2.getWindSpeed()
    if (emitRate.isNaN()) {
      emitRate = 10f
    }

    if (DebugFlags.isDebug) {
      emitRate = 5f
    }

    smoke.setWindSpeed(emitRate)
    updateColor()

    // Exact float comparison, so any new temperature counts as a change.
    val temperatureChanged = smoke.opacity != temperature
    if (temperatureChanged) {
      smoke.opacity = temperature
    }

    // Recycles puffs and restarts play only when the value changed while the fire is on.
    if (isFireOn() && temperatureChanged) {
      smoke.recyclePuffs()
      smoke.setPlay(true)
    }

    updatePlayState()
  }

  private fun updateColor() {
    val season = context2.season.getSeasonId()
    // Winter colors the smoke against snow, every other season against ground.
    val place = if ("winter" == season) "snow" else "ground"
    val transform: FloatArray = smoke.requestColorTransform()
    LandscapeContext.updateColorTransform(context2, transform, pseudoZ, place)
    smoke.applyColorTransform()
  }

  private fun updatePlayState() {
    val playing = isFireOn()
    // Returns early when the state already matches, so repeated events do not recycle puffs.
    if (smoke.isPlaying == playing) {
      return
    }
    smoke.recyclePuffs()
    if (playing) {
      smoke.setPlay(true)
    }
    smoke.setPlay(playing)
  }

  override fun onDetach() {
    container.removeChild(smoke)
    fireMonitor.changed.removeListener(fireListener)
  }

  override fun onDispose() {
    if (started) {
      fireMonitor.dispose()
      smoke.dispose()
    }
  }

  override fun onUpdate(delta: UpdateDelta) {
    if (delta.allChanged || delta.weatherChanged) {
      updateSmoke()
    } else if (delta.dayChanged) {
      updateColor()
    }
  }

  override fun onVisibleChanged(visible: Boolean) {
    smoke.setPlay(visible && isFireOn())
  }

  override fun onStartShallow() {
    fireMonitor = FireMonitor().apply {
      // Times are hours of the day, given as on/off pairs.
      setEvents(
        listOf(
          FireEvent(7f, "on"),
          FireEvent(10f, "off"),
          FireEvent(14f, "on"),
          FireEvent(16.083f, "off"),
          FireEvent(19f, "on"),
          FireEvent(20f, "off")
        )
      )
    }
    fireMonitor.setMoment(context2.moment)
    val slice = YoStage.instance.textureRepo.landscapeShareTask.getSpriteTree()
    smoke = SmokeSprite(slice.getTexturesByKey("Puff2"))
    smoke.setScaleX(viewScale)
    smoke.setScaleY(viewScale)
  }

  override fun onAttachShallow() {
    container.addChild(smoke)
    fireMonitor.changed.addListener(fireListener)
    updateSmoke()
    // Starts playing only if the landscape itself is playing.
    smoke.setPlay(isLandscapePlaying() && isFireOn())
  }

  companion object {
    private val forceFireOn = DebugFlags.isDebug
  }
}
