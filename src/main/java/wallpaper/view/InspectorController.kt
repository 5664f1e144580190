/*
 * Creates a WeatherInspector on the model's moment model with no focus, no interaction and no
 * background, and keeps the newest one. The private extensions below map isolated and border
 * visibility onto the inspector's focusable and background flags.
 */
package wallpaper.view

import mj.WallpaperModel
import app.weather.inspector.WeatherInspector

class InspectorController(private val model: WallpaperModel) {
  var background: WeatherInspector? = null
    private set

  /**
   * Each call builds a new inspector and replaces the stored one, so callers check background
   * first to build it only once.
   */
  fun createBackground(): WeatherInspector {
    val background = WeatherInspector(model.momentModel)
    background.setName("background")
    background.isolated = true
    background.setInteractive(false)
    background.setBorderVisible(false)
    this.background = background
    return background
  }
}

/** An isolated control is left out of key focus navigation. */
private var WeatherInspector.isolated: Boolean
    get() = !isFocusable()
    set(value) = setFocusable(!value)

private fun WeatherInspector.setBorderVisible(value: Boolean) {
    setBackgroundEnabled(value)
}
