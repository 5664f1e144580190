/*
 * Hosts a control that swaps between a full view and a mini view, drawing a shared skin behind
 * whichever is active and animating the change between them. The sequence is: layoutView places
 * the target view and sets the start and end of the skin and shape tweens; updateAlpha then moves
 * every tween from a single progress value; resetView settles the final state. While layoutState
 * is 2, onUpdate stops positioning the view and the skin, so the tweens keep control of them.
 * Pointer input is turned into pressed state and clickSignal, and the skin's interactivity follows
 * a bound ButtonDataSource.
 */
package inspector

import app.button.AlphaSkin
import app.button.ButtonDataSource
import app.button.RsControl
import app.landscape.effects.MiniInspectorView
import app.track.RsBox
import device.DeviceInfo
import graphics.math.Vec2
import kotlin.math.max
import kotlin.math.min
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import app.tween.SingleTween
import app.tween.PairTween
import app.tween.RectTween
class InspectorFolder(val fullView: MomentContainer, val miniView: MiniInspectorView) : RsControl() {
  @JvmField
  var clickSignal = FunctionSignal()

  val onChange = FunctionSignal()

  private var folderName = "InspectorFolder"

  /**
   * Changing the mode makes the new view visible and fully opaque straight away. The swap is
   * skipped until view has been set in doStageAdded. Every real change dispatches onChange.
   */
  var fullMode = false
    set(value) {
      if (field == value) return
      field = value
      val nextView = if (value) fullView else miniView
      fullView.interactive = value
      if (::view.isInitialized && view != nextView) {
        nextView.sizeChanged.unsubscribe(viewListener)
        view.visible = false
        if (nextView.parent != this) addChild(nextView)
        nextView.visible = true
        nextView.alpha = 1f
        view = nextView
        nextView.sizeChanged.addListenerNow(viewListener)
      }
      scheduleUpdate()
      refresh()

      onChange.dispatch(null)
    }
  private var updating = false
  private var needsUpdate = false
  private var layoutState = 1

  private var margin = 0
  private var binding: ButtonDataSource? = null
  private val fullAlpha = SingleTween(fullView.alphaWrapper)
  private val miniAlpha = SingleTween(miniView.alphaWrapper)

  init {
    name = "InspectorFolder"
    fullAlpha.setStart(0f)
    fullAlpha.setEnd(1f)
    miniAlpha.setStart(0f)
    miniAlpha.setEnd(1f)
    interactive = true
  }

  private lateinit var skinRectangleTransition: RectTween
  private var positionTransition: PairTween? = null
  private var parentContainer: RsControl? = null
  private var pressed = false
  lateinit var skin: AlphaSkin
  lateinit var view: RsControl
  /**
   * The updating guard stops a size change that onUpdate itself causes, for example by setting
   * view.width, from scheduling yet another update.
   */
  private val viewListener = object : ObjectEventListener<Event> {
    override fun onEvent(value: Event) {
      if (!updating) scheduleUpdate()
    }
  }

  private val pointerListener = object : ObjectEventListener<InputEvent> {
    override fun onEvent(value: InputEvent) {
      // The start check comes first, so an event that is both a start and a secondary event is
      // handled as a pointer down.
      when {
        value.isStart() -> onPointerDown(value)
        value.isSecondary() -> onPointerLeave(value)
        value.isEnd() -> onPointerUp(value)
      }
    }
  }

  private val bindingListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      updateFolderVisibility()
    }
  }

  private fun hasContent() = fullView.layoutIndex > 0


  /**
   * Only when a shape tween exists is the shape taken back from the folder and returned to the
   * container recorded in layoutFullView or layoutMiniView, at 0,0. checkNotNull throws if no such
   * container was recorded. The inactive view is then hidden, and layoutState 1 returns layout
   * control to onUpdate.
   */
  private fun showDefaultView() {
    if (positionTransition != null) {
      val shape = fullView.shape

      miniView.txt.visible = true
      shape.x = 0f
      shape.y = 0f
      val container = checkNotNull(parentContainer)
      container.addChild(shape)
      container.scheduleUpdate()
      container.validate()
    }
    fullView.interactive = true
    fullView.scheduleUpdate()
    fullView.validate()
    if (fullMode) {
      fullView.alpha = 1f
      miniView.visible = false
    }
    else {
      miniView.alpha = 1f
      fullView.visible = false
    }
    layoutState = 1
  }

  private fun onPointerDown(e: InputEvent) {
    if (!e.consumed) {
      setPressed(true)
    }
  }

  private fun onPointerUp(e: InputEvent) {
    // A click needs the press to have started on this control and the pointer to still be over it.
    // The pressed state is cleared on every pointer up, whether or not a click fires.
    if (pressed && isHit) {
      // 3 is the right mouse button
      if (!e.consumed && e.getButton() != 3) {
        clickSignal.dispatch(null)
      }
    }
    setPressed(false)
  }

  private fun onPointerLeave(e: InputEvent) {
    updateSkinHitState()
  }

  private fun updateFolderVisibility() {
    val binding = this.binding
    // The skin is interactive only when there is a binding with an index other than -1, and
    // _worldTransform[5] plus the folder height is greater than that index.
    val touchScreen = binding != null && binding.index != -1 && _worldTransform[5] + height > binding.index
    skin.isInteractive = touchScreen
  }

  private fun updateSkinHitState() {
    skin.isPressed = pressed && isHit
  }

  private fun layoutFullView() {
    // Setting layoutState to 2 makes onUpdate leave the view and skin placement to the tweens.
    layoutState = 2
    if (fullView.parent != this) addChild(fullView)
    fullView.visible = true
    var x = margin
    val width: Int
    val isCompact = DeviceInfo.isCompact()
    // On a compact device the view fills the width inside both margins. Otherwise it keeps its own
    // width, aligned to the right. For example, with this.width 400, margin 10 and a view width
    // 200, the result is x 190; in compact mode it is x 10 and width 380.
    if (isCompact) {
      width = this.width.toInt() - margin * 2
      fullView.validate()
    }
    else {
      fullView.validate()
      width = fullView.width.toInt()
      x = (this.width - width - margin).toInt()
    }
    fullView.x = x.toFloat()
    fullView.width = width.toFloat()
    fullView.validate()
    val height = fullView.height.toInt()
    skinRectangleTransition.setStart(skin.x, skin.y, skin.width, skin.height)
    skinRectangleTransition.setEnd(x.toFloat(), 0f, width.toFloat(), height.toFloat())
    val shape = fullView.shape
    val inner = miniView.txt
    // With no content, the shape is reparented into this folder. Its tween then runs from the mini
    // text's position back to where the shape sat before. The text is hidden so it does not show
    // twice during the move.
    if (!hasContent()) {
      val vec = Vec2(0f, 0f)
      shape.localToGlobal(vec, vec)
      globalToLocal(vec, vec)
      val parentX = vec.values[0]
      val parentY = vec.values[1]

      parentContainer = shape.parent as RsControl
      parentContainer!!.removeChild(shape)
      addChild(shape)
      vec.values[0] = 0f
      vec.values[1] = 0f
      inner.localToGlobal(vec, vec)
      globalToLocal(vec, vec)
      shape.x = vec.values[0]
      shape.y = vec.values[1]

      val t = positionTransition ?: PairTween(shape.xWrapper, shape.yWrapper).apply { positionTransition = this }

      t.setStart(shape.x, shape.y)
      t.setEnd(parentX, parentY)

      inner.visible = false
    }
    else {
      positionTransition = null
    }

    // The full view starts transparent, so fullAlpha can fade it in.
    fullView.alpha = 0f

    scheduleUpdate()
  }

  private fun layoutMiniView() {
    layoutState = 2
    if (miniView.parent != this) addChild(miniView)
    miniView.visible = true
    miniView.validate()
    val x = (width - miniView.width - margin).toInt()
    val width = miniView.width.toInt()
    val height = miniView.height.toInt()
    miniView.x = x.toFloat()
    miniView.y = 0f

    skinRectangleTransition.setStart(skin.x, skin.y, skin.width, skin.height)
    skinRectangleTransition.setEnd(x.toFloat(), 0f, width.toFloat(), height.toFloat())

    // This mirrors the full layout in reverse: the shape starts at its current spot and its tween
    // ends at the mini text's position.
    if (!hasContent()) {
      val shape = fullView.shape
      val inner = miniView.txt

      inner.visible = false

      val vec = Vec2(0f, 0f)
      shape.localToGlobal(vec, vec)
      globalToLocal(vec, vec)
      shape.x = vec.values[0]
      shape.y = vec.values[1]
      parentContainer = shape.parent as RsControl
      parentContainer!!.removeChild(shape)
      addChild(shape)
      vec.values[0] = 0f
      vec.values[1] = 0f
      inner.localToGlobal(vec, vec)
      globalToLocal(vec, vec)

      val t = positionTransition ?: PairTween(shape.xWrapper, shape.yWrapper).apply { positionTransition = this }

      t.setStart(shape.x, shape.y)
      t.setEnd(vec.values[0], vec.values[1])
    }
    else {
      positionTransition = null
    }

    fullView.visible = true
    fullView.alpha = 1f
    miniView.alpha = 0f

    scheduleUpdate()
  }

  fun setPressed(pressed: Boolean) {
    if (this.pressed == pressed) return
    this.pressed = pressed
    updateSkinHitState()
  }

  fun clearPressed() {
    setPressed(false)
  }

  /**
   * Called once a transition finishes, so that only the active view remains visible and onUpdate
   * takes over layout again.
   */
  fun resetView() = showDefaultView()

  override fun doDispose() {
    onMotion.unsubscribe(pointerListener)
    binding?.signal?.unsubscribe(bindingListener)
    if (!fullView.isDisposed) fullView.dispose()
    if (!miniView.isDisposed) miniView.dispose()
  }

  override fun doInit() {
    // The skin goes in at index 0 so it draws behind both views. The skin must be assigned before
    // init, because the RectTween is built from its properties here.
    addChildAt(skin, 0)
    skinRectangleTransition = RectTween(
      skin.xWrapper, skin.yWrapper,
      skin.getWidthProperty(),
      skin.getHeightProperty()
    )

    setMotionConsumed(true)
    onMotion.addListenerNow(pointerListener)
  }

  override fun doStageAdded() {
    super.doStageAdded()
    // view is first set here, so hitTest and onUpdate must not run before the control is on a
    // stage.
    view = if (fullMode) fullView else miniView
    addChild(view)
  }

  override fun doStageRemoved() {
    if (view.parent == this) removeChild(view)
    super.doStageRemoved()
  }


  override fun dragged() {
    super.dragged()
    clearPressed()
  }

  override fun hitTest(x: Float, y: Float): Boolean {
    val view = this.view

    // Only the active view's area counts as a hit, so skin that lies outside the view does not
    // take pointer input.
    return view.hitTest(x - view.x, y - view.y)
  }

  override fun onUpdate() {
    if (stage == null) return

    updating = true
    val view = this.view
    val width: Int
    var x: Int
    if (fullMode) {
      x = margin
      if (DeviceInfo.isCompact()) {
        width = this.width.toInt() - margin * 2
        view.validate()
      }
      else {
        view.validate()
        width = view.width.toInt()
        x = (this.width - width - margin).toInt()
      }
      view.width = width.toFloat()
    }
    else {
      view.validate()
      width = view.width.toInt()
      x = (this.width - view.width - margin).toInt()
    }

    val height = view.height.toInt()
    // Placement happens only in the resting state. During a transition the tweens own the view and
    // skin positions, and only the folder size is updated.
    if (layoutState == 1) {
      view.x = x.toFloat()
      view.y = 0f
      DisplayUtil.placeAt(skin, x, 0, width, height)
      (skin as RsBox).revalidate()
    }

    applySize(this.width, height.toFloat(), false)
    updating = false
    needsUpdate = false
    updateFolderVisibility()
  }

  /**
   * The old binding's listener is removed before the new one is added, so only one binding's
   * signal drives visibility. Passing null just detaches.
   */
  fun setBinding(b: ButtonDataSource?) {
    if (binding == b) return
    val old = binding
    old?.signal?.unsubscribe(bindingListener)
    binding = b
    if (b == null) return
    b.signal?.addListenerNow(bindingListener)
    if (stage != null) updateFolderVisibility()
  }

  override fun getStyleName() = folderName

  fun updateAlpha(value: Float) {
    // The full view fades in only during the last sixteenth of the progress: value 0.9375 gives 0
    // and value 1 gives 1. The mini view is fully visible at 0 and gone by 0.125, so value 0.0625
    // gives 0.5. The skin and shape tweens run in reverse in full mode.
    fullAlpha.value = max(0f, (value - 0.9375f) * 1f / 0.0625f)
    miniAlpha.value = min(1f, max(0f, (-value + 0.125f) * 1f / 0.125f))
    skinRectangleTransition.value = if (fullMode) 1f - value else value
    positionTransition?.value = if (fullMode) 1f - value else value
  }

  fun setMargin(value: Int) {
    if (margin == value) return
    margin = value
    scheduleUpdate()
  }

  /**
   * Visibility reads _worldTransform, so it is checked again each time the transform changes.
   */
  override fun updateWorldTransform() {
    super.updateWorldTransform()
    updateFolderVisibility()
  }

  fun layoutView(full: Boolean) {
    // The full view stays non-interactive during a transition until showDefaultView turns
    // interaction back on.
    fullView.interactive = false
    if (full) layoutFullView() else layoutMiniView()
  }

  fun invalidate2() {needsUpdate = true}

  companion object
}
