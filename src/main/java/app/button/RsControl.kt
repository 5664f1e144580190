/*
 * Base display container for UI controls that keeps its own size, taken from explicit values or
 * from measured ones clamped to min and max, and runs onUpdate through scheduled validation.
 * scheduleUpdate clears updatePending and, while staged, asks the stage manager to validate;
 * validate then runs onUpdate once and clears the dirty flags. First staging runs initialize,
 * which applies ControlRegistry handlers and doInit. Staging also registers requested focus and
 * connects key and motion listeners, which unstaging undoes. Alpha fades share one lazily built
 * tween whose listener hides the control at zero alpha.
 */
package app.button

import app.animation.ObjectTweens
import app.locale.LocaleManager
import lib.PropertyWrapper
import app.tween.Tween
import app.tween.Tween.AnimationListener
import app.tween.Eases
import app.tween.Property
import rs.lib.mp.pixi.FloatMath
import rs.core.event.Event
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sized
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.InputEvent
open class RsControl(
) : DisplayObjectContainer(), Sized {
    @JvmField protected var layoutDirty: Boolean = false
    @JvmField protected var renderDirty: Boolean = false
    private var focusRequested: Boolean = false
    private var keyListening: Boolean = false
    private var targetAlpha: Float = 0f
    private var alphaTween: Property? = null
    private var focusable: Boolean = false
    private var animationDuration: Long = 500L
    private var styleName: String? = null
    @JvmField var touchFriendly: Boolean = false
    private var currentWidth: Float = 0f
    private var currentHeight: Float = 0f
    private var minWidth: Float = 0f
    private var minHeight: Float = 0f
    @JvmField var contentWidth: Float = 0f
    @JvmField var contentHeight: Float = 0f
    private var hitPadding: Float = 0f
    private var touchSlop: Float = 0f
    private var motionConsumed: Boolean = false
    private var initialized: Boolean = false
    /**
     * True means nothing is queued: validate returns while it is true and scheduleUpdate sets it
     * false. So validate does nothing before the first scheduleUpdate.
     */
    private var updatePending: Boolean = true
    private var maxWidth: Float = 2_147_483_647f
    private var maxHeight: Float = 2_147_483_647f
    @JvmField var visibleChanged: rs.core.event.FunctionSignal = rs.core.event.FunctionSignal()
    @JvmField var sizeChanged: rs.core.event.FunctionSignal = rs.core.event.FunctionSignal()
    @JvmField var initializedEvent: rs.core.event.FunctionSignal = rs.core.event.FunctionSignal()
    /**
     * NaN means no explicit width; a real value overrides min/max clamping in applySize.
     */
    @JvmField var explicitWidth: Float = Float.NaN
    @JvmField protected var explicitHeight: Float = Float.NaN
    /**
     * Two separate lazy ControlEvent instances: controlEvent goes with visibleChanged, eventTarget
     * with sizeChanged.
     */
    private val controlEvent: ControlEvent by lazy { ControlEvent(this) }
    private val eventTarget: Event by lazy { ControlEvent(this) }
    @JvmField var tintColor: Int = 16_777_215

    private val widthBinding = object : PropertyWrapper<Float> {
        override fun get(): Float = getWidth()

        override fun set(value: Float) = setWidth(value)
    }

    private val heightBinding = object : PropertyWrapper<Float> {
        override fun get(): Float = getHeight()

        override fun set(value: Float) = setHeight(value)
    }

    /**
     * Construction throws unless threadController reports the current thread as its own.
     */
    init {
        if (!threadController.isCurrentThread) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }

    // Hides the control once a fade-out finishes, unless the tween was cancelled
    private val animationListener = object : AnimationListener {
        private var cancelled: Boolean = false

        override fun onAnimationCancel(animation: Tween) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Tween) {
            if (cancelled) {
                cancelled = false
                return
            }
            if (FloatMath.isEqual(getAlpha(), 0.0f)) {
                setVisible(false)
            }
        }
    }

    /**
     * Flags render work and queues an update; applySize calls it after a size change.
     */
    private fun markDirty() {
        renderDirty = true
        scheduleUpdate()
    }

    /**
     * Only keyCode 0 with one of the four listed modifiers values reaches onSelectKey; everything
     * else goes to onOtherKey.
     */
    private fun onKey(e: KeyEvent2) {
        val keyCode = e.keyCode
        val modifiers = e.modifiers
        if (keyCode == 0) {
            if (modifiers == 23 || modifiers == 66 || modifiers == 96 || modifiers == 107) {
                onSelectKey(e)
                return
            }
        }
        onOtherKey(e)
    }

    /**
     * Throws IllegalStateException on a null event; otherwise the event is cancelable exactly when
     * isMotionConsumed returns true.
     */
    private fun onControlMotion(e: InputEvent?) {
        checkNotNull(e)
        e.cancelable = isMotionConsumed(e)
    }

    /**
     * keyListening mirrors whether onKey is connected, so it reconnects only when isFocusable
     * differs from it. Unstaged, it does nothing.
     */
    private fun updateKeyListening() {
        val stage = getStage() ?: return
        val focus = isFocusable()
        if (keyListening == focus) {
            return
        }
        keyListening = focus
        if (focus) {
            stage.childEvents.connectFunction(this::onKey)
        } else {
            stage.childEvents.disconnectFunction(this::onKey)
        }
    }

    /**
     * Keeps onControlMotion connected only while the control is interactive and staged, without
     * connecting it twice.
     */
    private fun updateMotionListening() {
        val run = isInteractive() && getStage() != null
        if (onMotion.isConnected(this::onControlMotion) == run) {
            return
        }
        if (run) {
            onMotion.connectFunction(this::onControlMotion)
        } else {
            onMotion.disconnectFunction(this::onControlMotion)
        }
    }

    open fun invalidate() {
        layoutDirty = true
        scheduleUpdate()
    }

    /**
     * Throws IllegalStateException when unstaged; otherwise asks DisplayUtil.isAncestorOf about
     * the focus manager's focused control.
     */
    fun hasFocus(): Boolean {
        val stage = checkNotNull(getStage())
        val focusManager = stage.manager.requireController
        val focusedControl = focusManager.focused
        return DisplayUtil.isAncestorOf(this, focusedControl)
    }

    open fun isFocusable(): Boolean = focusable

    /**
     * Called when the control's focus state changes.
     */
    protected open fun onStateChange() {
    }

    fun isInitialized(): Boolean = initialized

    /**
     * Only a change reaches an existing tween; a tween built later reads animationDuration itself.
     */
    fun setAnimationDuration(value: Long) {
        val previous = animationDuration
        animationDuration = value
        if (previous == value) {
            return
        }
        alphaTween?.setDuration(value)
    }

    /**
     * While unstaged, the change waits for doStageAdded or doStageRemoved to register it.
     */
    fun setFocusRequested(value: Boolean) {
        val previous = focusRequested
        focusRequested = value
        if (previous == value) {
            return
        }
        if (getStage() != null) {
            val stage = checkNotNull(getStage())
            val focusManager = stage.manager.requireController
            focusManager.registerControl(this, value)
        }
    }

    /**
     * On a change, the stage focus manager gets this control when true and null when false. Layout
     * and key listening are then refreshed.
     */
    open fun setFocusable(value: Boolean) {
        if (focusable == value) {
            return
        }
        focusable = value
        onStateChange()
        val stage = getStage()
        if (stage != null) {
            val focusManager = stage.manager.requireController
            if (value) {
                focusManager.setFocused(this)
            } else {
                focusManager.setFocused(null)
            }
        }
        invalidate()
        updateKeyListening()
    }

    /**
     * With true the control takes the size its content gives: explicit sizes are dropped.
     */
    fun setAutoSize(value: Boolean) {
        // False does nothing. True clears both explicit sizes, which the next applySize replaces
        // with clamped measured ones.
        if (!value) return
        explicitWidth = Float.NaN
        explicitHeight = Float.NaN
        invalidate()
    }

    /**
     * The cap applies at the next applySize; a change queues an update but does not mark layout
     * dirty.
     */
    fun setMaxWidth(value: Float) {
        var invalidate = value != maxWidth
        maxWidth = value
        if (invalidate) {
            scheduleUpdate()
        }
    }

    fun setMinHeight(value: Float) {
        var invalidate = value != minHeight
        minHeight = value
        if (invalidate) {
            scheduleUpdate()
        }
    }

    fun setMinWidth(value: Float) {
        var invalidate = value != minWidth
        minWidth = value
        if (invalidate) {
            scheduleUpdate()
        }
    }

    /**
     * Explicit sizes win; otherwise the max beats the min. Example: with minWidth 50 and maxWidth
     * 200, w 300 gives 200 and w 20 gives 50; with minWidth 250 it is still 200. Returns whether
     * either side changed.
     */
    protected fun applySize(
        w: Float,
        h: Float,
        update: Boolean
    ): Boolean {
        var newWidth = if (!explicitWidth.isNaN()) explicitWidth else Math.min(maxWidth, Math.max(minWidth, w))
        var newHeight = if (!explicitHeight.isNaN()) explicitHeight else Math.min(getMaxHeight(), Math.max(minHeight, h))
        var changed = false
        if (currentWidth != newWidth) {
            currentWidth = newWidth
            changed = true
        }
        if (currentHeight != newHeight) {
            currentHeight = newHeight
            changed = true
        }
        // sizeChanged fires on any change, even when update is false and nothing is queued.
        if (changed) {
            if (update) {
                scheduleUpdate()
            }
            if (update) {
                markDirty()
            }
            sizeChanged.dispatch(eventTarget)
        }
        return changed
    }

    /**
     * Stops a running fade and returns if alpha already equals f. Otherwise it makes the control
     * visible and tweens alpha to f. Example: animateAlpha(0f) at alpha 1 fades out, then the
     * listener hides the control.
     */
    fun animateAlpha(f: Float) {
        var tween = alphaTween
        if (tween != null) {
            if (tween.isPlaying()) {
                tween.stop()
            }
        }
        if (targetAlpha != f) {
            targetAlpha = f
        }
        if (targetAlpha == getAlpha()) {
            return
        }
        if (!isVisible()) {
            setVisible(true)
        }
        if (alphaTween == null) {
            val easeInOut = Eases.defaultEase()
            alphaTween = ObjectTweens.alphaTween(this)
            val tween2 = alphaTween
            if (tween2 != null) {
                tween2.addListener(animationListener)
                tween2.setInterpolator(easeInOut)
                tween2.setDuration(animationDuration)
            }
        }
        alphaTween?.let { tween3 ->
            tween3.setTarget(f)
            tween3.start()
        }
    }

    fun setTouchSlop(value: Float) {
        touchSlop = value
    }

    fun setHitPadding(value: Float) {
        hitPadding = value
    }

    fun setMotionConsumed(value: Boolean) {
        motionConsumed = value
    }

    /**
     * Returns while updatePending is true or the control is disposed. updatePending is reset
     * before onUpdate, so a scheduleUpdate made inside it queues another run. The dirty flags
     * clear only afterwards, so onUpdate can read them.
     */
    open fun validate() {
        threadController.checkThread()
        if (updatePending) {
            return
        }
        if (isDisposed()) {
            return
        }
        updatePending = true
        runUpdate()
        layoutDirty = false
        renderDirty = false
    }

    /**
     * Both values become explicit, so min/max limits no longer apply.
     */
    override fun setSize(
        w: Float,
        h: Float
    ) {
        explicitWidth = w
        explicitHeight = h
        applySize(w, h, true)
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidate()
    }

    /**
     * Removing listeners first keeps animationListener from reacting to this stop.
     */
    override fun doDispose() {
        var tween = alphaTween
        if (tween != null) {
            tween.removeListeners()
            tween.stop()
            alphaTween = null
        }
        super.doDispose()
    }

    protected open fun doInit() {
    }

    override fun doSetInteractive(value: Boolean) {
        super.doSetInteractive(value)
        updateMotionListening()
    }

    /**
     * initialize runs only on first staging. This scheduleUpdate queues the validation that an
     * unstaged call could not.
     */
    override fun doStageAdded() {
        if (!initialized) {
            initialize()
        }
        scheduleUpdate()
        if (focusRequested) {
            val stage = checkNotNull(getStage())
            val focusManager = stage.manager.requireController
            focusManager.registerControl(this, true)
        }
        updateKeyListening()
        updateMotionListening()
    }

    /**
     * The stage must still be set here, or checkNotNull throws. onKey is disconnected whatever
     * isFocusable returns.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(getStage())
        if (keyListening) {
            stage.childEvents.disconnectFunction(this::onKey)
            keyListening = false
        }
        if (focusRequested) {
            val focusManager = stage.manager.requireController
            focusManager.registerControl(this, false)
        }
        updateMotionListening()
    }

    override fun getHeight(): Float {
        return currentHeight
    }

    override fun getWidth(): Float {
        return currentWidth
    }

    /** The size the control lays itself out in. */
    val actualWidth: Float
        get() = currentWidth

    val actualHeight: Float
        get() = currentHeight

    /**
     * A point hits when the base test accepts it, or when it lies strictly inside the box widened
     * and centred to fit larger content. Example: width 100 and contentWidth 140 give left -20 and
     * hitWidth 140, so x runs from -20 + hitPadding to 120 - touchSlop.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val width: Float = getWidth()
        val height: Float = getHeight()
        val left: Float = Math.min(0.0f, (width / 2.0f) - (contentWidth / 2.0f))
        val top: Float = Math.min(0.0f, (height / 2.0f) - (contentHeight / 2.0f))
        val hitWidth: Float = Math.max(width, contentWidth)
        val hitHeight: Float = Math.max(height, contentHeight)
        if (super.hitTest(x, y)) {
            return true
        }
        // The right-to-left touch-friendly band lies left of left. Example: left 0, hitWidth 100
        // and touchSlop 5 give x between -95 and -5; hitPadding is not used.
        if (touchFriendly && LocaleManager.rtlLayout) {
            return x < left - touchSlop && x > (left - hitWidth) + touchSlop && y > top && y < top + hitHeight
        }
        return x > hitPadding + left && x < (left + hitWidth) - touchSlop && y > top && y < top + hitHeight
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            if (super.isWorldEnabled == value) {
                return
            }
            super.isWorldEnabled = value
            invalidate()
        }

    fun refresh() {
        validate()
    }

    protected open fun isMotionConsumed(e: InputEvent): Boolean {
        return motionConsumed
    }

    protected open fun onSelectKey(e: KeyEvent2) {
    }

    protected open fun onOtherKey(e: KeyEvent2) {
    }

    protected open fun onUpdate() {
    }

    protected fun runUpdate() {
        onUpdate()
    }

    /**
     * Clears updatePending even while unstaged, so a later validate still runs. Only staged
     * controls are handed to the stage manager.
     */
    open fun scheduleUpdate() {
        updatePending = false
        if (getStage() == null) {
            return
        }
        threadController.checkThread()
        val stage = checkNotNull(getStage())
        stage.manager.scheduleValidation(this)
    }

    open fun getStyleName(): String? = styleName

    /**
     * Only stores the name; initialize uses it through ControlRegistry.applyHandlers, so set it
     * before initialization.
     */
    open fun setStyleName(name: String) {
        styleName = name
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidate()
    }

    protected open fun getMaxHeight(): Float = maxHeight

    override fun setHeight(value: Float) {
        if (FloatMath.isEqual(explicitHeight, value)) {
            return
        }
        explicitHeight = value
        applySize(currentWidth, value, true)
    }

    /**
     * visibleChanged fires only on a real change; animateAlpha and the fade-out listener both call
     * this.
     */
    override fun setVisible(value: Boolean) {
        if (isVisible() == value) {
            return
        }
        super.setVisible(value)
        visibleChanged.dispatch(controlEvent)
    }

    /**
     * The width becomes explicit while the height is re-settled from currentHeight; setHeight
     * mirrors this.
     */
    override fun setWidth(value: Float) {
        if (FloatMath.isEqual(explicitWidth, value)) {
            return
        }
        explicitWidth = value
        applySize(value, currentHeight, true)
    }


    fun getMaxWidth(): Float = maxWidth

    fun getMinHeight(): Float = minHeight

    /**
     * The size of the control's content; the hit area covers it where it is larger than the
     * control (see hitTest).
     */
    fun setContentSize(width: Float, height: Float) {
        // Only stored: nothing is queued, and hitTest reads the values on its next call.
        contentWidth = width
        contentHeight = height
    }

    /**
     * Asks for a new layout of the control.
     */
    fun invalidateLayout() {
        invalidate()
    }

    fun getMinWidth(): Float = minWidth

    override fun wantHitTest(): Boolean = true

    /**
     * A second call logs through severe and returns, and a null RenderStage.current() throws.
     * initialized is set before doInit, then initializedEvent fires with null.
     */
    fun initialize() {
        if (!threadController.isCurrentThread) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        if (initialized) {
            severe("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        // This requires a current RenderStage, even when initialize is called before the control
        // is staged; its control registry (set once the UI atlas is in) applies handlers if set.
        var renderStage = checkNotNull(RenderStage.current())
        var renderManager = renderStage.manager
        var controlRegistry = renderManager.layout
        // With no layout registry yet, no handlers are applied.
        controlRegistry?.applyHandlers(this)
        initialized = true
        doInit()
        initializedEvent.dispatch(null)
    }

    companion object
}
