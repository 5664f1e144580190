/*
 * Extends a display container with an explicit width and height, an on-stage flag, an active flag
 * and deferred validation. The on-stage flag (isOnStage2) holds while the box is visible, has a
 * parent and is on the stage, and any box parent must be on stage too. The active flag also needs
 * the play flag and an active box parent. Each change to either flag is pushed down to child
 * boxes. Size changes and clip toggles call invalidate(), which hands the box to the stage's batch
 * scheduler. The later validate() then runs validateContent() and its onValidate() hook.
 */
package app.track

import debug.DebugFlags
import lib.PropertyWrapper
import app.analytics.Logger
import rs.lib.mp.pixi.FloatMath
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sized

open class RsBox : DisplayObjectContainer(), Sized {
    @JvmField protected var sizeDirty = false
    private var active = false
    private var clipEnabled = false
    private var onStage = false
    @JvmField var stateEvent = FunctionSignal()
    @JvmField var invalidateEvent: ActionSignal = ActionSignal()
    private val validateEvent = lazy {
        FunctionSignal()
    }
    private var validated = true
    @JvmField protected var invalidateWhenAdded = true
    private val defaultRect = lazy {
        Rect2()
    }
    /**
     * Both are NaN until a size is first set; validate() skips validateContent() while the width
     * is still NaN.
     */
    private var boxWidth: Float = Float.NaN
    private var boxHeight: Float = Float.NaN
    /**
     * Reads and writes go through width and height, so a write ends in setSize().
     */
    private val widthProperty = object : PropertyWrapper<Float> {
        override fun get(): Float {
            return width
        }

        override fun set(value: Float) {
            width = value
        }
    }
    private val heightProperty = object : PropertyWrapper<Float> {
        override fun get(): Float {
            return height
        }

        override fun set(value: Float) {
            height = value
        }
    }
    private var playing = true

    private fun refreshChildrenActive() {
        val size = children.size
        for (i in 0 until size) {
            val box = getChildAt(i) as? RsBox ?: continue
            if (box.isDisposed) {
                return
            }
            box.updateActive()
        }
    }

    private fun refreshChildrenOnStage() {
        val size = children.size
        for (i in 0 until size) {
            val box = getChildAt(i) as? RsBox ?: continue
            if (box.isDisposed) return
            box.updateOnStage()
        }
    }

    /**
     * Subclass hooks run and child boxes are rechecked only on a change, so the recursion stops at
     * the first box whose state stays the same.
     */
    private fun updateActive() {
        var value = isOnStage2() && this.playing
        val parent = parent
        if (parent is RsBox) {
            value = value && parent.active
        }
        if (active == value) {
            return
        }
        setActive(value)
        refreshChildrenActive()
    }

    /**
     * Children are updated first, then this box's own active flag; if that flag changes, the
     * children's active flags are rechecked too.
     */
    private fun updateOnStage() {
        var value = isVisible && parent != null && isOnStage
        val parent = parent
        if (parent is RsBox) {
            value = value && parent.isOnStage2()
        }
        if (isOnStage2() == value) {
            return
        }
        setOnStageState(value)
        refreshChildrenOnStage()
        updateActive()
    }

    override fun doDispose() {
        // Disposal only clears the on-stage flag, running onOnStageChanged(false) if the flag was
        // set.
        setOnStageState(false)
    }

    fun isPlay(): Boolean {
        return playing
    }

    override fun setSize(newWidth: Float, newHeight: Float) {
        // Nothing happens unless one of the two dimensions really changes, so repeated layout
        // calls with the same size fire no event.
        if (FloatMath.almostEqual(boxWidth, newWidth)) {
            if (FloatMath.almostEqual(boxHeight, newHeight)) return
        }
        if (DebugFlags.sizeChecks && newHeight < 0) {
            Logger.recordException(IllegalStateException("height is less than zero"))
        }
        sizeDirty = true
        boxWidth = newWidth
        boxHeight = newHeight
        // An interactive box without a hit rectangle gets one; any existing hit rectangle is then
        // resized to match.
        if (isInteractive && hitRect == null) {
            hitRect = Rect2(0f, 0f, newWidth, newHeight)
        }
        hitRect?.also {
            it.width = newWidth
            it.height = newHeight
        }
        // Off-stage boxes are not invalidated here; setOnStageState() invalidates them when they
        // come on stage, if invalidateWhenAdded is set.
        if (isOnStage2()) {
            invalidate()
        }
        stateEvent.emit(null)
    }

    fun revalidate() {
        validate()
    }

    override fun doStageRemoved() {
        updateOnStage()
        updateActive()
    }

    override fun doStageAdded() {
        updateOnStage()
        updateActive()
    }

    protected open fun onActiveChanged(value: Boolean) {}

    /**
     * Called from setPlay() when the play flag changes.
     */
    protected open fun doPlayChange(value: Boolean) {}

    /**
     * Called with onActiveChanged() when the box starts or stops being active.
     */
    protected open fun doActiveChange(value: Boolean) {}

    protected open fun onOnStageChanged(value: Boolean) {}

    protected open fun onValidate() {}

    protected open fun validateContent() {
        // Content is validated only while on stage, but the clip rectangle is refreshed to 0, 0,
        // width, height whenever clipping is on.
        if (isOnStage2()) {
            onValidate()
            sizeDirty = false
            getValidateEvent().emit(null)
        }
        if (clipEnabled) {
            getDefaultRect().setRect(0f, 0f, width, height)
            clipRect = getDefaultRect()
        }
    }

    fun validate() {
        if (!isOnStage) {
            return
        }
        threadController.checkThread()
        if (validated || isDisposed) return
        // The box is marked validated before its content runs, so an invalidate() raised from
        // inside onValidate() clears the mark again and schedules another pass.
        validated = true
        if (!boxWidth.isNaN()) validateContent()
    }

    private fun getDefaultRect(): Rect2 {
        return defaultRect.value
    }

    fun getWidthProperty(): PropertyWrapper<Float> {
        return widthProperty
    }

    fun getHeightProperty(): PropertyWrapper<Float> {
        return heightProperty
    }

    fun getValidateEvent(): FunctionSignal {
        return validateEvent.value
    }

    fun setPlay(value: Boolean) {
        if (this.playing == value) return
        this.playing = value
        doPlayChange(value)
        // invalidateEvent fires only when the play flag really changes.
        invalidateEvent.emit()
        updateActive()
    }

    protected fun setActive(value: Boolean) {
        if (this.active == value) return
        this.active = value
        onActiveChanged(value)
        doActiveChange(value)
    }

    protected open fun setOnStageState(value: Boolean) {
        if (onStage == value) return
        onStage = value
        onOnStageChanged(value)
        if (onStage && this.invalidateWhenAdded) invalidate()
    }

    override fun getHeight(): Float = boxHeight

    override fun setHeight(value: Float) {
            setSize(boxWidth, value)
        }

    override fun getWidth(): Float = boxWidth

    override fun setWidth(value: Float) {
            setSize(value, boxHeight)
        }

    override fun setVisible(value: Boolean) {
            if (isVisible == value) {
                return
            }
            super.setVisible(value)
            updateOnStage()
        }

    fun invalidate() {
        // The dirty mark is kept even off stage, so the next validate() on stage still does its
        // work.
        this.validated = false
        if (!isOnStage) {
            return
        }
        requireStage().batch.scheduleValidation(this)
    }

    protected fun isActive(): Boolean {
        return active
    }

    open fun isOnStage2(): Boolean = onStage

    fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
        if (newWidth.isNaN()) {
            severe("width is NaN, skipped")
            return
        }
        if (newHeight.isNaN()) {
            severe("height is NaN, skipped")
            return
        }
        // Unchanged bounds return early. A change of position only sets x and y, and setSize()
        // then finds the size equal and emits nothing.
        if (FloatMath.almostEqual(x, newX)) {
            if (FloatMath.almostEqual(y, newY)) {
                if (FloatMath.almostEqual(boxWidth, newWidth)) {
                    if (FloatMath.almostEqual(boxHeight, newHeight)) {
                        return
                    }
                }
            }
        }
        x = newX
        y = newY
        setSize(newWidth, newHeight)
    }

    fun setBoundsRect(b: Rect2) {
        setBounds(b.x, b.y, b.width, b.height)
    }

    var isClipEnabled: Boolean
        get() = clipEnabled
        @JvmName("isClipEnabledValue") set(value) = setClipEnabled(value)

    fun setClipEnabled(value: Boolean) {
        if (clipEnabled == value) return
        clipEnabled = value
        invalidate()
    }
}
