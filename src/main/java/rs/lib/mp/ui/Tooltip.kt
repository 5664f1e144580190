/*
 * Shows text in a skinned bubble next to a target control and fades it in and out with an alpha
 * tween. The text layout, the optional auto-hide timer and the listeners for target visibility and
 * touch motion are created in doStageAdded and released in doStageRemoved, so fontStyle must be
 * set before the tooltip reaches the stage. forceShow sets the pending flag and fades in. A timer
 * tick or the end of a touch clears pending through refreshVisibility, which fades out or, if the
 * target is hidden, removes the tooltip at once. positionAt places the bubble above or below given
 * bounds, clamped to the stage, and passes the pointer offset and align to TooltipSkin.
 */
package rs.lib.mp.ui

import app.animation.ObjectTweens
import app.tween.FloatProperty
import app.tween.Tween
import app.button.RsControl
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.InputEvent
import app.text.FontStyle
import app.text.TextFieldFactory
import app.time.DelayTimer

class Tooltip : SkinnedContainer() {

    /**
     * 1 after the timer ticks, 2 after a touch on the tooltip ends, 0 until either happens.
     */
    @JvmField
    var state = 0

    private lateinit var _tooltipSkin: TooltipSkin

    private var text: String? = null

    private var layout: IconTextLayout? = null

    private var _fontStyle: FontStyle? = null

    /**
     * Reading the property before any assignment throws IllegalStateException from checkNotNull,
     * and doStageAdded reads it.
     */
    var fontStyle: FontStyle
        get() = checkNotNull(_fontStyle) { "fontStyle is not set" }
        @JvmName("setFontStyleValue") set(value) {
            _fontStyle = value
        }

    fun setFontStyle(value: FontStyle) {
        fontStyle = value
    }

    private var targetBounds: Rect2? = null

    private var fadeAnimation: FloatProperty? = null

    private var timer: DelayTimer? = null

    private var target: RsControl? = null

    private var pending = false

    @JvmField
    var onHidden: FunctionSignal = FunctionSignal()

    /**
     * Emitted when the tooltip closes (onHidden).
     */
    val onClose: FunctionSignal
        get() = onHidden

    private var name2 = "RsTooltip"

    private val hideListener = TooltipEvent()

    // 4 - below the target, 3 - above the target
    private var align = 4

    private var padding = 8

    private var edgeMargin = 8

    private var pointerGap = 2

    private val fadeDuration = 1000L

    /**
     * -1 means no auto-hide timer is created.
     */
    private var timeout: Long = -1

    /**
     * The tooltip starts hidden and fully transparent, so the first forceShow fades in from 0.
     */
    init {
        isVisible = false
        alpha = 0f
    }


    /**
     * One tween is created lazily and reused. A running fade is cancelled first, and the end
     * listener ignores cancelled runs, so only a completed fade updates visibility. Showing makes
     * the node visible before the fade so the rising alpha can be seen. Hiding leaves it visible
     * until the end, when alpha 0 hides it and removes the tooltip. Hiding an already invisible
     * tooltip does nothing.
     */
    private fun animateVisibility(value: Boolean) {
        if (!isVisible && !value) return
        if (fadeAnimation?.isRunning == true) {
            fadeAnimation!!.cancel()
        }
        var a: FloatProperty
        if (fadeAnimation == null) {
            a = ObjectTweens.alphaTween(this)
            a.setDuration(fadeDuration)
            fadeAnimation = a
            a.addListener(object : Tween.AnimationListener {
                override fun onAnimationEnd(s: Tween) {
                    if (s.isCancelled) return
                    applyVisible(this@Tooltip.alpha != 0f)
                    if (!this@Tooltip.isVisible) {
                        removeTooltip()
                    }
                }
            })
        } else {
            a = fadeAnimation!!
        }
        a.setTarget(if (value) 1f else 0f)

        if (value) super.setVisible(true)
        a.start()
    }

    /**
     * The target's visibility overrides pending: a hidden target cancels any fade and hides the
     * tooltip at once, without removing it.
     */
    private fun updateVisibility() {
        var value = this.pending

        val u = this.target
        if (u != null) {
            value = this.pending && u.isVisible
            if (!u.isVisible) {
                if (fadeAnimation?.isRunning == true) {
                    fadeAnimation?.cancel()
                }
                isVisible = false
                return
            }
        }

        animateVisibility(value)
    }

    /**
     * Calls the base setter directly, bypassing this class's setVisible, so the alpha left by the
     * tween is kept.
     */
    private fun applyVisible(value: Boolean) {
        super.setVisible(value)
        // do not reset alpha from animation
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Direct visibility changes snap alpha to 1 or 0, unlike applyVisible.
     */
    override fun setVisible(value: Boolean) {
        super.setVisible(value)
        alpha = if (value) 1f else 0f
    }

    fun refreshVisibility() {
        this.pending = false
        val u = this.target
        if (u != null && !u.isVisible) {
            removeTooltip()
            return
        }
        updateVisibility()
    }

    private var removing = false

    /**
     * removing guards against re-entry while removeChild runs. onHidden is emitted on every call
     * that passes the guard, even when there is no parent.
     */
    private fun removeTooltip() {
        if (removing) return
        removing = true
        parent?.removeChild(this)
        removing = false
        onHidden.emit(hideListener)
    }

    fun getTooltipSkin(): TooltipSkin {
        return _tooltipSkin
    }

    fun forceShow() {
        this.pending = true
        updateVisibility()
    }

    fun setAlign(align: Int) {
        if (this.align == align) return
        this.align = align
        scheduleUpdate()
    }

    fun setEdgeMargin(value: Int) {
        if (edgeMargin == value) return
        edgeMargin = value
        scheduleUpdate()
    }

    fun setTooltipColor(color: Int) {
        getTooltipSkin().setColor(color)
    }

    /**
     * The new target is listened to only when the tooltip is already on a stage; otherwise
     * doStageAdded subscribes it.
     */
    fun setTarget(value: RsControl?) {
        target?.visibleChanged?.unsubscribe(targetVisibleListener)
        target = value
        val u = stage
        if (u != null && value != null) {
            value?.visibleChanged?.addListenerNow(targetVisibleListener)
        }
    }

    private val targetVisibleListener = ObjectEventListener<Event> {
        updateVisibility()
    }

    /**
     * validate() runs first so width and height reflect the current text. Example with align 4,
     * bounds y 100 and height 40, pointer height 10, density 2: y = 140 + (10 + 4) = 154. x
     * centers the tooltip on the bounds, then x and y are clamped to stay edgeMargin times density
     * away from the stage edges.
     */
    fun positionAt(r: Rect2) {
        this.targetBounds = r
        val stage = requireStage()
        val manager = stage.manager
        val density = manager.densityScale

        val edge = (this.edgeMargin * density).toInt()
        validate()

        var x = (r.x + r.width / 2f - width / 2f).toInt()
        val y: Int
        when (this.align) {
            4 -> y =
                (r.y + r.height).toInt() + (_tooltipSkin.getPointer().height + pointerGap * density).toInt()
            3 -> y =
                (r.y - height).toInt() - (_tooltipSkin.getPointer().height + pointerGap * density).toInt()
            else -> throw Error("Unexpected align=$align")
        }
        if (x < edge) x = edge
        if (x > stage.width - width - edge) x = (stage.width - width - edge).toInt()
        var y2 = if (y < edge) edge else y.toInt()
        if (y2.toFloat() > stage.height - height - edge) y2 = (stage.height - height - edge).toInt()

        setX(x.toFloat())
        setY(y2.toFloat())
        // The pointer offset is the target center relative to the tooltip's left edge, kept
        // between 20*density and width minus that. With density 1, width 200, x 50 and center 300,
        // the offset is min(250, 180) = 180.
        val pointerMargin = 20 * density
        val targetCenterX = r.x + r.width / 2f
        val pointerOffset = Math.max(
            pointerMargin, Math.min(
                targetCenterX - x, Math.max(0f, (width - pointerMargin))
            )
        )
        _tooltipSkin.setPointerOffset(pointerOffset)
        _tooltipSkin.setAlign(this.align)
    }


    /**
     * Before doStageAdded builds the layout, the text is only stored; doStageAdded applies it
     * then.
     */
    fun setText(value: String?) {
        this.text = value
        val u = layout
        u?.setText(value)
    }

    fun setTimeout(value: Long) {
        this.timeout = value
    }

    private val motionListener = ObjectEventListener<InputEvent> { e ->
        if (e.isEnd()) {
            state = 2
            refreshVisibility()
        }
    }

    private val timerListener = ObjectEventListener<DelayTimer> {
        state = 1
        refreshVisibility()
    }

    fun setPointer(value: TooltipSkin) {
        setTooltipSkin(value)
    }

    /**
     * The same object serves pointer geometry and is the container's up skin, so SkinnedContainer
     * sizes it in onUpdate.
     */
    fun setTooltipSkin(value: TooltipSkin) {
        this._tooltipSkin = value
        currentUpSkin = value
    }

    override fun doInit() {
        super.doInit()
        interactive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val density = requireStage().manager.densityScale

        // The gap is padding scaled by density, and the text max width leaves padding on both
        // sides: a max width of 300 at density 2 gives 300 - 32 = 268.
        val textField = TextFieldFactory.instance.createTextFieldWithDefaultManager(fontStyle)
        val layout = IconTextLayout(textField)
        val layout2 = layout.layout as HorizontalLayout
        layout2.gap = padding * density
        val text = this.text
        if (text != null) {
            layout.setText(text)
        }
        content = layout
        if (!getMaxWidth().isNaN()) {
            layout.text.maxWidth = getMaxWidth() - 2 * padding * density
        }
        this.layout = layout

        // Each tick of this timer sets state 1 and starts hiding through refreshVisibility.
        if (this.timeout != -1L) {
            val t = DelayTimer(this.timeout, 1)
            t.tickEvent.addListenerNow(timerListener)
            t.start()
            this.timer = t
        }

        val u = this.target
        if (u != null) {
            u.visibleChanged.addListenerNow(targetVisibleListener)
        }

        // hide when a touch on the tooltip ends
        onMotion.addListenerNow(motionListener)
    }

    /**
     * Releases the listeners, timer subscription and tween that doStageAdded and animateVisibility
     * set up, then removeTooltip emits onHidden.
     */
    override fun doStageRemoved() {
        onMotion.unsubscribe(motionListener)
        if (timer != null) {
            timer?.tickEvent?.unsubscribe(timerListener)
        }
        timer = null
        fadeAnimation?.let {
            it.cancel()
            it.removeListeners()
            fadeAnimation = null
        }
        super.doStageRemoved()
        if (this.target != null) {
            this.target?.visibleChanged?.unsubscribe(targetVisibleListener)
        }
        this.removeTooltip()
    }

    override fun getStyleName(): String {
        return name2
    }

    inner class TooltipEvent : Event("RsTooltip") {
        private val tooltip: Tooltip = this@Tooltip
    }

    companion object
}
