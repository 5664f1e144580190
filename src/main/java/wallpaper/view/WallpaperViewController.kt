/*
 * Concrete wallpaper view that does all its layout in onValidate, top to bottom. It places the
 * optional weather inspector under the status bar, the landscape panel below it, the centered
 * selection indicator, then the top cover, landscape clipping and mirror, dark glass and debug
 * monitor. A running y adds each widget's height so the next one sits below it. The bottom clip
 * chosen for the mirror sets the horizon level and scrolls the landscape layer up by the same
 * amount. Layout stops early if the view is uninitialized or the stage has zero pixel size.
 */
package wallpaper.view

import app.settings2.WallpaperOptions
import rs.core.severe
import rs.core.thread.ThreadControllerRegistry
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import app.platform.DeviceProfile
import color.ColorTransforms
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper

class WallpaperViewController : WallpaperViewBase {
  private lateinit var inspectorController: InspectorController
  constructor(engine: Wallpaper.WallpaperEngine) : super(engine)

  /**
   * Returns 1 * dpi pixels when the stage is interactive, else 0; it is used as the mirror's clip
   * height.
   */
  private val topClearance: Int
    private get() {
      val px = (1 * DeviceProfile.dpi).toInt()
      return if (!requireStage().isInteractive2) 0 else px
    }

  override fun initControllers() {
    inspectorController = InspectorController(engine.glModel)
  }

  override fun onValidate() {
    if (!isInitialized) return

    val controller = engine.view.stage
    val scale = controller.manager.scale

    // The gap g and the start y scale with the stage. For example, scale 2 with topInset 48 gives
    // g = 5 and y = 48 + 5 + 112.5 = 165.5.
    val g = 2.5f * scale
    var y = topInset + g + 56.25f * scale

    // inspector
    val showInspector = WallpaperOptions.inspector.isVisible
    var inspector = inspectorController.background
    // The inspector is created the first time the option is on; when the option is off it is only
    // hidden, not removed.
    if (showInspector && inspector == null) {
      inspector = inspectorController.createBackground()
      hud.addChild(inspector)
    }
    inspector?.setVisible(showInspector)
    if (showInspector) {
      val widget = checkNotNull(inspector)
      widget.validate()
      widget.setX(g)
      widget.setY(Math.floor(y.toDouble()).toFloat())
      widget.setWidth(width - 2 * g)
      y += widget.height + g
    }

    val panel = landscapePanel
    // Centers the panel horizontally; the position is truncated to a whole pixel.
    val radioX = (width / 2 - panel.width / 2).toInt()
    panel.setX(radioX.toFloat())
    panel.setY(y)

    val indicator = this.selectionIndicator
    if (indicator.isVisible()) {
      indicator.validate()
      indicator.setX(Math.floor(((width / 2) - indicator.width / 2).toDouble()).toFloat())
      indicator.setY(Math.floor((height / 2 - indicator.height / 2).toDouble()).toFloat())
    }

    val stageWidth = controller.getPixelWidth()
    val stageHeight = controller.getPixelHeight()
    // With a zero-sized stage, everything below would get empty sizes, so layout stops after the
    // HUD placement.
    if (stageWidth == 0 || stageHeight == 0) {
      severe("WallpaperViewController.doLayout(), stage.width=$stageWidth, stage.height=$stageHeight")
      return
    }

    // top cover
    val showTopCover = WallpaperOptions.darkStatusBarBackground && !WallpaperOptions.darkGlass
    val topCover = topCover
    DisplayUtil.addOrRemoveChild(this, topCover, showTopCover)
    if (showTopCover) {
      ColorTransforms.tint(topCover.requestColorTransform(), 0, 1.0f)
      topCover.applyColorTransform()
      topCover.setSize(stageWidth, (82 * scale).toInt())
    }

    // landscape
    val landscape = landscape
    val showMirror = WallpaperOptions.shift.isEnabled &&
      requireStage().isInteractive2 &&
      !isSkyOrOceanLandscape(landscape)
    val decorView = engine.view.viewController.landscapeController.nest
    // Reset on each pass; it stays 0 unless the layout root is ready and a mirror or ocean case
    // sets it.
    bottomClip = 0
    decorView.setSize(stageWidth.toFloat(), stageHeight.toFloat())

    DisplayUtil.addOrRemoveChild(landscapeLayer, mirror, showMirror)
    val landscapeRoot = landscape.layoutRoot

    val man = landscapeRoot.isReady
    if (man) {
      val landscapeY = decorView.landscape.getBaseY().toFloat()
      val info = landscape.requireInfo()
      if (showMirror) {
        val clearance = topClearance
        bottomClip = clearance
        // Village2 caps the clip at the space below the landscape base: height 1000, base 800 and
        // clearance 300 give min(200, 300) = 200.
        if (info.id == "com.yowindow.village2") {
          bottomClip = Math.min((decorView.height - landscapeY).toInt(), clearance)
        }
      }
      // For ocean, the clip is the full space below the base and overrides any mirror value.
      if (info.id == "com.yowindow.ocean") {
        bottomClip = (decorView.height - landscapeY).toInt()
      }
      // Clips the nest at the landscape base; the mirror fills the band below it, bottomClip high,
      // drawn from offset height - bottomClip.
      decorView.setClipRect(Rect2(0f, 0f, decorView.width, landscapeY))
      mirror.setVisible(showMirror)
      if (showMirror) {
        mirror.setX(0f)
        mirror.setY(landscapeY)
        mirror.setSize(width, bottomClip.toFloat())
        mirror.setOffset(decorView.height - bottomClip)
      }
    }

    // Horizon and scroll follow the clip: with a clip of 200 and scale 2, the horizon is 300 and
    // the layer moves to y = -200.
    val horizon = bottomClip + 50 * scale
    landscapeContext.setHorizonLevel(horizon)
    setScrollY(-bottomClip.toFloat())

    // dark glass
    val showDarkGlass = WallpaperOptions.darkGlass && !uiHidden
    // The glass is created only when first shown, then removed again when the option is off or the
    // UI is hidden.
    if (showDarkGlass) {
      val glass = requireDarkGlass()
      glass.setSize(stageWidth.toFloat(), stageHeight.toFloat())
      updateDarkGlassAlpha(glass)
    }
    DisplayUtil.addOrRemoveChild(this, darkGlass, showDarkGlass)

    val showNanoMonitor = DebugOptions.isNanoMonitorVisible
    val nanoMonitor = nanoMonitor
    // The monitor is added to this box once, then only its visibility is toggled.
    if (showNanoMonitor && nanoMonitor.parent == null) {
      addChild(nanoMonitor)
    }
    nanoMonitor.setVisible(showNanoMonitor)
    if (showNanoMonitor) {
      nanoMonitor.validate()
      nanoMonitor.setX(0f)
      nanoMonitor.setY((stageHeight / 2f).toInt().toFloat())
    }

    // Asks the current thread's task queue to apply the changes, then requests a frame.
    ThreadControllerRegistry.requireCurrentController().taskQueue.scheduleApply()

    engine.surfaceView.requestRender()
  }
}
