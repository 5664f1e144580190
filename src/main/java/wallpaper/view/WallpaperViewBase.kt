/*
 * Base for the wallpaper's root display box. initLandscape builds the landscape screen controller,
 * its WallpaperLandscapeController and the HUD with the panel and selection indicator. It wires
 * listeners so that panel size or visibility changes and landscape changes invalidate the layout,
 * and context changes refresh the dark glass. Subclasses create their controllers in
 * initControllers and lay out with the shared covers, dark glass, mirror, top inset and animated
 * landscape-layer scroll. initLandscape must run before any lateinit member is used, and disposal
 * unwires only if it ran.
 */
package wallpaper.view

import android.content.Intent
import c8.StatusBar
import landscape4.LandscapeContext
import platform.AppContext
import runtime.Clock.mainThreadController
import util.Interpolation.mapRange
import app.track.RsBox
import app.animation.ObjectTweens.yTween
import landscape2.Landscape
import landscape2.LandscapeEvent
import landscape2.ScreenController
import app.button.NanoMonitor
import app.button.RsControl
import app.landscape.effects.Gradient
import app.landscape.effects.LandscapePanel
import app.tween.Property
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.system.SystemContext
import xd.UiSchemeController
import app.scene2.TargetView
import app.tablet.WallpaperLandscapePanel
import yo.host.ui.alarm.AlarmListActivity
import yo.wallpaper.Wallpaper

abstract class WallpaperViewBase(val engine: Wallpaper.WallpaperEngine) : RsBox() {
  /**
   * Both listeners only invalidate, so the layout is redone on the next validation pass.
   */
  private val changeListener = ObjectEventListener<Event> { invalidate() }

  private val updateListener = ObjectEventListener<Event> { invalidate() }

  private val landscapeEventHandler: (LandscapeEvent) -> Unit = { e: LandscapeEvent -> onEventRefresh(e) }

  /**
   * Updates the alpha only if the dark glass was already created.
   */
  private val brightnessListener = ObjectEventListener<DeltaEvent> {
    darkGlass?.let { darkGlass: ColorBox ->
      updateDarkGlassAlpha(darkGlass)
    }
  }

  protected val landscapeLayer: DisplayObjectContainer = DisplayObjectContainer()
  /**
   * Vertices 0 and 1 are fully transparent and 2 and 3 are opaque black (-0x1000000 is ARGB
   * 0xFF000000), which gives a gradient fade.
   */
  private val bottomCover = ColorBox().apply {
    setName("bottom_cover")
    setVertexColorArgb(0, 0)
    setVertexColorArgb(1, 0)
    setVertexColorArgb(2, -0x1000000)
    setVertexColorArgb(3, -0x1000000)
  }
  /**
   * Built on first access, so nothing is created while the top cover stays hidden.
   */
  protected val topCover: Gradient by lazy {
    Gradient().apply {
      setName("top_cover")
    }
  }
  protected var darkGlass: ColorBox? = null
  private var initialized = false

  protected val isInitialized: Boolean
    get() = initialized

  protected lateinit var nanoMonitor: NanoMonitor

  protected var bottomClip = 0

  private var scrollY = 0f

  private var scrollAnimation: Property? = null

  protected var topInset = 0

  protected lateinit var mirror: TargetView

  private lateinit var uiSchemeController: UiSchemeController

  lateinit var landscapeController: WallpaperLandscapeController

  private lateinit var landscapeNest: ScreenController

  val landscapeContext: LandscapeContext
    get() = engine.landscapeContext

  /**
   * Unchanged values return early, so assigning the same value schedules no new layout.
   */
  var uiHidden = false
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  var panelHidden = false
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  val landscape: Landscape
    get() = landscapeNest.landscape

  protected lateinit var hud: RsControl

  protected lateinit var landscapePanel: LandscapePanel

  protected lateinit var selectionIndicator: Callback2

  /**
   * Order matters here: the nest and controller come first because the panel, mirror and scheme
   * controller all take landscapeNest. The box must already be on a stage, or checkNotNull below
   * throws IllegalStateException.
   */
  fun initLandscape(landscape: Landscape) {
    val context = engine.landscapeContext
    landscapeNest = ScreenController(context)
    landscapeNest.landscapeChange.connect(landscapeEventHandler)
    print("Wallpaper, landscapeNest=$landscapeNest")
    landscapeController = WallpaperLandscapeController(engine, landscapeNest, engine.landscapeContext)
    landscapeController.attachLandscape(landscape)
    // When the landscape fires this callback, the alarm list is opened on the main thread.
    landscapeController.landscapeEvents.callback = { this.openAlarmListAsync() }
    initialized = true
    addChild(landscapeLayer)

    nanoMonitor = NanoMonitor()
    mainThreadController().post { this.noopIfDisposed() }

    topInset = StatusBar.getHeight(SystemContext.initializer.get().getContext())

    landscapeLayer.addChild(landscapeNest)

    hud = RsControl()
    addChild(hud)
    selectionIndicator = Callback2(this)
    DisplayUtil.addOrRemoveChild(hud, selectionIndicator, true)

    val mirror = TargetView()
    mirror.target = landscapeNest
    this.mirror = mirror

    landscapePanel = WallpaperLandscapePanel(landscapeNest)
    hud.addChild(landscapePanel)
    landscapePanel.sizeChanged.addListener(changeListener)
    landscapePanel.visibleChanged.addListener(updateListener)
    landscapeContext.onChange.addListener(brightnessListener)

    initControllers()
    val stage = checkNotNull(stage)
    uiSchemeController = UiSchemeController(stage.manager, landscapeNest)
    // Detached right after creation; disposal calls attach() to reverse this.
    uiSchemeController.detach()

    threadController.taskQueue.scheduleApply()
  }

  private fun openAlarmListAsync() {
    mainThreadController().post { this.openAlarmList() }
  }

  /**
   * Uses FLAG_ACTIVITY_NEW_TASK because Android requires it when an activity is started from a
   * context that is not an Activity.
   */
  private fun openAlarmList() {
    val context = AppContext
    val intent = Intent(context.getContext(), AlarmListActivity::class.java)
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.getContext().startActivity(intent)
  }

  private fun noopIfDisposed() {
    if (isDisposed) {
      return
    }
  }

  private fun onEventRefresh(e: LandscapeEvent) {
    invalidate()
  }

  protected abstract fun initControllers()

  /**
   * Unwiring happens only after initLandscape, since reading the lateinit fields before then would
   * throw UninitializedPropertyAccessException.
   */
  override fun doBeforeChildrenDispose() {
    if (initialized) {
      landscapeNest.landscapeChange.disconnect(landscapeEventHandler)
      landscapePanel.sizeChanged.removeListener(changeListener)
      landscapePanel.visibleChanged.removeListener(updateListener)
      landscapeContext.onChange.removeListener(brightnessListener)
      uiSchemeController.attach()
    }
    if (initialized) {
      landscapeController.detach()
    }
  }

  /**
   * Created on first request with all four vertices set to the same translucent black, then reused
   * on later calls.
   */
  protected fun requireDarkGlass() =
    darkGlass ?: run {
      val result = ColorBox()
      darkGlass = result
      result.setName("darkGlass")
      result.setVertexColorArgb(0, 0x60000000)
      result.setVertexColorArgb(1, 0x60000000)
      result.setVertexColorArgb(2, 0x60000000)
      result.setVertexColorArgb(3, 0x60000000)
      result
    }

  /**
   * Moves the landscape layer vertically. If the renderer dispatches drawing directly, the
   * position is set at once and the renderer is re-initialized; otherwise a tween is used.
   */
  protected fun setScrollY(y: Float) {
    if (scrollY == y) return
    scrollY = y

    val renderer = requireStage().renderer

    if (renderer.shouldDispatchDraw()) {
      landscapeLayer.setY(y)
      renderer.onInitialize()
    } else {
      // The first change is applied at once, later ones are animated
      val animation = this.scrollAnimation
      if (animation == null) {
        this.scrollAnimation = yTween(landscapeLayer).apply { setDuration(250L) }
        landscapeLayer.setY(y)
      } else {
        // A running tween is cancelled and started again toward the new target, so rapid changes
        // do not stack.
        animation.setTarget(y)
        if (animation.isRunning()) {
          animation.cancel()
        }
        animation.start()
      }
    }
  }

  /**
   * Matches only these two exact ids. A null landscape matches neither, and a landscape without
   * info throws.
   */
  protected fun isSkyOrOceanLandscape(landscape: Landscape?): Boolean {
    if (landscape == null) return false
    val id = checkNotNull(landscape.info).id
    return id == "com.yowindow.sky" || id == "com.yowindow.ocean"
  }

  /**
   * Maps the astro elevation range 3..5 onto alpha 0..1, so an elevation of 4 gives alpha 0.5.
   */
  protected fun updateDarkGlassAlpha(darkGlass: ColorBox) {
    val alpha = mapRange(
      landscapeContext.model.astroModel.value.elevation.toFloat(),
      3f,
      5f,
      0f,
      1f,
    )
    darkGlass.setAlpha(alpha)
  }
}
