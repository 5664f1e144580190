/*
 * Creates a BackgroundPanel on the model's moment model, named, isolated and non-interactive, and
 * keeps the newest one in background for callers.
 */
package wallpaper.view

import mj.WallpaperModel
import td.BackgroundPanel

class BackgroundController(private val model: WallpaperModel) {
  var background: BackgroundPanel? = null
    private set

  fun createBackground(): BackgroundPanel {
    val background = BackgroundPanel(model.momentModel)
    background.setName("background")
    background.isolated = true
    background.setInteractive(false)
    this.background = background
    return background
  }
}
