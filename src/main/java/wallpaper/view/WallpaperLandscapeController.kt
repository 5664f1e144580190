/*
 * Connects a landscape to the live wallpaper engine. On attach it sends the landscape's wallpaper
 * colors to the engine and follows later color changes. It also pans the landscape view
 * horizontally from the engine offset. setParallaxOffset stores the offset and recomputes the pan,
 * and pauseLandscape reapplies the parallax option on the landscape's own thread. Color updates
 * are posted to the main thread and applied only on API 27 and later.
 */
package wallpaper.view

import android.app.WallpaperColors
import android.os.Build
import app.settings2.WallpaperOptions
import landscape4.LandscapeContext
import runtime.Clock.mainThreadController
import landscape2.Landscape
import landscape2.LandscapeOpener
import landscape2.ScreenController
import rs.core.print
import app.sensor.tilt.TiltSensorController
import yo.wallpaper.Wallpaper

class WallpaperLandscapeController(
    private val engine: Wallpaper.WallpaperEngine,
    host: ScreenController,
    context: LandscapeContext,
) : LandscapeOpener(host, context) {
  private var parallaxOffset = 0f

  override fun attachLandscape(landscape: Landscape) {
    super.attachLandscape(landscape)
    nest.setName("Wallpaper")
  }

  /**
   * Undoes the colorsChanged connection made in onLandscapeAttached, so a replaced landscape no
   * longer sends colors to this engine.
   */
  override fun onLandscapeReleased(oldLandscape: Landscape) {
    oldLandscape.loaderGroup.colorsChanged.disconnect(this::onLandscapeWallpaperColorsChange)
  }

  override fun onLandscapeAttached(landscape: Landscape) {
    // Colors are read now and applied later on the main thread; a null value means there are no
    // colors yet, and applyColors ignores it.
    val colors = landscape.loaderGroup.colors
    landscape.loaderGroup.colorsChanged.connect(this::onLandscapeWallpaperColorsChange)
    mainThreadController().post { applyColors(colors) }
    setParallaxOffset(engine.offset)
  }

  override val landscapeTask: TiltSensorController
    get() = engine.controller.getSettings()

  private fun onLandscapeWallpaperColorsChange(colors: WallpaperColors) {
    mainThreadController().post { this.applyColorsAsync(colors) }
  }

  /**
   * The option is read on the calling thread, while the flag and the pan are applied on the
   * landscape's thread.
   */
  override fun pauseLandscape() {
    val parallaxEnabled = WallpaperOptions.parallax.isEnabled
    nest.threadController.post {
      nest.context.parallaxEnabled = parallaxEnabled
      updateParallax2()
    }
  }

  private fun applyColors(colors: WallpaperColors?) {
    if (colors == null) return
    // setWallpaperColors and notifyColorsChanged need API 27, so older devices skip the update.
    if (Build.VERSION.SDK_INT >= 27) {
      engine.setWallpaperColors(colors)
      print("wallpaperColors changing...\n$colors")
      engine.notifyColorsChanged()
    }
  }

  private fun applyColorsAsync(colors: WallpaperColors) {
    if (Build.VERSION.SDK_INT >= 27) {
      engine.setWallpaperColors(colors)
      print("wallpaperColors changing...\n$colors")
      engine.notifyColorsChanged()
    }
  }

  /**
   * Computes a pan ratio from the manifest pivot, the centered and lock options and the stored
   * offset, then requests a new frame.
   */
  private fun updateParallax2() {
    val landscape = nest.landscape
    val info = landscape.requireInfo()
    val width = landscape.requireView().getViewScale()
    val manifest = info.manifest
    val orientationInfo = manifest.getOrientationInfo(1)
    // Pivot of the landscape as a fraction of its width, centered by default
    var pivotX = orientationInfo?.let { width * it.pivot.values[0] / landscape.horizonCount } ?: 0.5f
    if (!WallpaperOptions.centered) {
      pivotX = 0f
    }
    // With lock on, the offset is ignored. Otherwise the offset moves the pan from the pivot
    // toward 1: pivot 0.5 with offset 0.5 gives 0.5 + 0.5 * 0.5 = 0.75, and offset 1 gives 1.
    val lock = if (!WallpaperOptions.lock) parallaxOffset else 0f
    pivotX += lock * (1 - pivotX)
    // The pan is set only on an initialized landscape, but a render is requested either way.
    if (landscape.isInitialized) {
      landscape.requireView().setPanRatioX(pivotX)
    }
    engine.surfaceView.requestRender()
  }

  fun setParallaxOffset(value: Float) {
    parallaxOffset = value
    updateParallax2()
  }
}
