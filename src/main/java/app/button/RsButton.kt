/*
 * A clickable control that shows a background skin chosen from up, pressed and disabled variants,
 * places an optional content image and a text label using padding and alignment, and emits signals
 * on press, toggle and state change. Setters only record what changed (dirty for the skin,
 * needsRebuild for the content) and call scheduleUpdate. onUpdate then applies the skin, rebuilds
 * the content, sizes the button and positions content and label. Pointer input arrives through
 * motionListener, which is registered while on stage. Label and content colors can come from stage
 * manager properties named by colorName and alphaName, refreshed by one change listener whose
 * subscription is counted in listenerCount.
 */
package app.button

import app.locale.LocaleManager
import util.MathUtil
import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import kotlin.math.floor
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextureDisplayObject

@Suppress("unused")
open class RsButton : RsControl() {
    @JvmField
    val onPress = FunctionSignal()
    @JvmField
    val onToggle = FunctionSignal()
    @JvmField
    val onStateChange = FunctionSignal()
    private var buttonStyleName: String = "RsButton"

    /**
     * The style name is kept in a local field that starts as "RsButton", so the base class reads
     * whatever was last set here.
     */
    override fun getStyleName(): String = buttonStyleName

    override fun setStyleName(name: String) {
        buttonStyleName = name
    }

    /**
     * Returns the current state of the button (1 = up, 2 = pressed).
     */
    var state: Int = 1
        /**
         * The setter is private, so only pressDown, pressUp and resetPressedState change it. It
         * marks the skin dirty for the next onUpdate and updates the Pressable flag on the current
         * skin right away, then emits onStateChange before that update runs.
         */
        private set(value) {
            if (field == value) {
                return
            }
            field = value
            dirty = true
            updatePressedState()

            onStateChange.emit(this)

            scheduleUpdate()
        }


    /**
     * dirty is set by state, selected, upSkin, disabledSkin and overlay and cleared in updateSkin;
     * needsRebuild is set by content and isWorldEnabled and cleared in updateContent.
     */
    private var dirty: Boolean = false
    private var needsRebuild: Boolean = false
    /**
     * When true, layoutLabel leaves the content view's size out of automatic sizing, so only the
     * label and padding count.
     */
    var layoutFixed: Boolean = false


    /**
     * If true, when the button is pressed, the selected property will be toggled.
     * Otherwise, selected property doesn't change on press (but a static button can always be toggled by setting selected directly)
     */
    var toggleable = false


    /**
     * Indicates button is in pressed (on) state.
     */
    var selected: Boolean = false
        set(value) {
            // Assigning selected directly emits onToggle whatever toggleable says; the equality
            // check keeps a repeated value from emitting.
            if (field == value) {
                return
            }
            field = value
            // Marking dirty matters because updateSkin attaches the overlay only while selected is
            // true.
            dirty = true

            (currentSkin as? AlphaSkin)?.setSelected(value)

            onToggle.emit(this)
            scheduleUpdate()
        }

    /**
     * Label alignment mode with respect to associated content if exists
     */
    var labelAlign: Int = 1
        set(value) {
            if (field == value) return

            field = value
            scheduleUpdate()
        }

    /**
     * Used only when there is no content view: 1 centers the label, 2 puts its right edge at the
     * button's right edge, and any other value puts it at leftPadding.
     */
    @JvmField
    var labelAlignNoContent = 1

    /**
     * Tint color of the content in RGB, -1 when not set.
     */
    var lightColor: Int = -1
        set(value) {
            // -1 means unset; any other value takes precedence over the colorName lookup in
            // applyColors.
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    /**
     * Indicates whether the content view is visible.
     */
    var labelVisible = true
        set(value) {
            if (field == value) {
                return
            }

            // This flag and labelWrap act on the content view, not the text label, and are also
            // stored so that updateContent applies them to each new content view.
            contentView?.visible = value
            field = value
        }

    var labelWrap: Boolean = false
        set(value) {
            if (field == value) return

            contentView?.setFlipped(value)
            field = value
        }

    protected open fun onClick() = Unit

    private var _label: TextField? = null

    var label: TextField?
        get() = _label
        set(value) {
            // The old label is taken off the display list before the new one is added, and the new
            // one receives the current text so it does not show stale text.
            _label?.let { removeChild(it) }
            _label = value
            val text = this.text
            if (value != null && text != null) {
                value.setText(text)
            }

            value?.let { addChild(it) }
            invalidate()
        }

    var text: String? = null
        set(value) {
            // The check is by reference, so an equal but distinct string still updates. The label
            // is created here only while on stage; otherwise doStageAdded creates it. A null text
            // is shown as an empty string.
            if (field === value) return
            field = value

            var label = this.label
            if (label == null && stage != null) {
                label = ensureLabel()
            }

            label?.setText(value ?: "")
            scheduleUpdate()
        }


    /**
     * The skin that is currently attached, always at child index 0; updateSkin swaps it.
     */
    private var currentSkin: DisplayObject? = null

    var upSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value

            dirty = true
            scheduleUpdate()
        }

    private var pressedSkin: DisplayObject? = null

    var disabledSkin: DisplayObject? = null
        set(value) {
            if (field == value) return
            field = value

            dirty = true
            scheduleUpdate()
        }

    var overlay: DisplayObject? = null
        set(value) {
            if (field == value) return
            field = value

            dirty = true
            scheduleUpdate()
        }

    /**
     * When true, a pressed button keeps upSkin, and onUpdate instead turns the skin a half turn
     * about its center.
     */
    private var centerOnPress = false

    /**
     * Must be set before ensureLabel runs, which happens from doStageAdded or the text setter when
     * text is non-null; otherwise reading it throws.
     */
    lateinit var fontStyle: FontStyle

    var content: TextureDisplayObject? = null
        set(value) {
            // There is no equality check, so assigning the same view again still forces a rebuild.
            field = value
            needsRebuild = true
            scheduleUpdate()
        }

    private var contentView: TextureDisplayObject? = null

    private var contentHolder: DisplayObjectContainer? = null

    /**
     * Set gap in pixels between content item and label that will be enforced if exists
     */
    var iconGap: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            scheduleUpdate()
        }

    /**
     * Left padding
     */
    var leftPadding: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            scheduleUpdate()
        }

    /**
     * Right padding
     */
    var rightPadding: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            scheduleUpdate()
        }

    /**
     * Top padding
     */
    var topPadding: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            scheduleUpdate()
        }

    /**
     * Bottom padding
     */
    var bottomPadding: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            scheduleUpdate()
        }

    var alphaName: String? = null
        set(value) {
            if (field == value) return
            field = value

            // Each assignment adjusts listenerCount: plus one for a non-null name, minus one for
            // null. For example, colorName "a" gives 1 and subscribes, alphaName "b" gives 2,
            // colorName null gives 1 and alphaName null gives 0 and unsubscribes.
            updateTicker(value)
        }

    var colorName: String? = null
        set(value) {
            if (field == value) return
            field = value

            updateTicker(value)
        }

    private var listenerCount = 0
    /**
     * NaN stands for unset here, which lets applyColors fall back to the alphaName property.
     */
    private var contentAlpha: Float = Float.NaN

    init {
        // Being interactive is what makes motion events reach motionListener.
        setInteractive(true)
        setMotionConsumed(true)
    }

    private val motionListener = object: ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            val event = e as InputEvent
            // While the button is disabled in the world, all pointer input is ignored, so no press
            // can begin or end.
            if (!isWorldEnabled) {
                return
            }

            if (event.isStart()) {
                event.consumed = true
                pressDown(event)
            } else if (event.isSecondary()) {
                // Secondary events only recompute the Pressable flag, so the pressed look follows
                // the pointer moving on and off the button.
                refreshState()
            } else if (event.isEnd()) {
                pressUp(event)
            }
        }
    }

    private val visualTickListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            updateVisuals()
        }
    }

    private val overlayTickListener = object: ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            updateOverlayAlpha()
        }
    }

    private fun updateVisuals() {
        applyColors()
        applyLabelStyle()
    }

    /**
     * The old view is always inside contentHolder, because views are added only after the holder
     * exists; the holder, once created, stays even if content later becomes null.
     */
    private fun updateContent() {
        needsRebuild = false

        val oldView = contentView
        val newView = this.content
        if (oldView != null) {
            checkNotNull(contentHolder).removeChild(oldView)
        }

        this.contentView = newView
        if (newView != null) {
            newView.setFlipped(labelWrap)
            newView.visible = labelVisible

            var holder = contentHolder
            if (holder == null) {
                holder = DisplayObjectContainer()
                addChild(holder)

                contentHolder = holder
            }

            holder.addChild(newView)
            applyColors()
        }
    }

    /**
     * Explicit lightColor and contentAlpha win over the manager properties, and isFocusable forces
     * white at full alpha. Example: lightColor -1 and a colorName property of 0x336699 tints the
     * holder 0x336699; an alpha of 0.8 while disabled in the world becomes 0.4. Nothing happens
     * off stage.
     */
    private fun applyColors() {
        val view = this.contentView ?: return
        val stage = this.stage ?: return

        val manager = stage.manager

        var color = lightColor
        var alpha = contentAlpha

        colorName?.let {
            val colorCandidate = manager.getIntProperty(it)
            if (color == -1 && colorCandidate != -1) {
                color = colorCandidate
            }
        }

        alphaName?.let {
            val alphaCandidate = manager.getFloatProperty(it)
            if (alpha.isNaN() && !alphaCandidate.isNaN()) {
                alpha = alphaCandidate
            }
        }

        if (isFocusable()) {
            color = 0xffffff
            alpha = 1f
        }

        if (color != -1) {
            checkNotNull(contentHolder).setColorLight(color)
        }

        if (!alpha.isNaN()) {
            view.alpha = if (!isWorldEnabled) {
                alpha * 0.5f
            } else {
                alpha
            }
        }
    }

    /**
     * Unlike applyColors, this reads the manager properties directly and ignores lightColor and
     * contentAlpha; the focus override and the halving of alpha when disabled are the same.
     */
    private fun applyLabelStyle() {
        if (label == null) return
        val stage = this.stage ?: return

        val manager = stage.manager

        var color = manager.getIntProperty(colorName)
        var alpha = manager.getFloatProperty(alphaName)

        if (isFocusable()) {
            color = 0xffffff
            alpha = 1f
        }

        val label = checkNotNull(label)
        if (color != -1) {
            label.setMultColor(color)
        }

        if (!alpha.isNaN()) {
            label.alpha = if (!isWorldEnabled) {
                alpha * 0.5f
            } else {
                alpha
            }
        }
    }

    private fun updateTicker(s: String?) {
        // The count changes even off stage; in that case subscribing is left to doStageAdded,
        // which subscribes when the count is not zero.
        listenerCount += if (s == null) -1 else 1
        val stage = this.stage ?: return

        val manager = stage.manager
        if (listenerCount == 1 && s != null) {
            manager.changeEvent.addListenerNow(visualTickListener)
        } else if (listenerCount == 0) {
            manager.changeEvent.unsubscribe(visualTickListener)
        }
    }

    private fun updateSkin() {
        dirty = false
        // With centerOnPress the pressed look comes from rotation in onUpdate, so the up skin is
        // kept. Otherwise pressedSkin is used, falling back to upSkin when it is null.
        var skin = if (state == 2 && !centerOnPress) {
            pressedSkin ?: upSkin
        } else {
            upSkin
        }

        if (isFocusable()) {
            disabledSkin?.let {
                skin = disabledSkin
            }
        }

        if (currentSkin != skin) {
            currentSkin?.let {
                removeChild(it)
            }

            currentSkin = skin

            skin?.let {
                // Inserting at index 0 keeps the skin behind the label and content.
                addChildAt(it, 0)
            }
        }

        val overlay = overlay
        if (overlay != null) {
            val isAdded = overlay.parent != null
            // The overlay is attached on top while selected and detached otherwise; its parent
            // being set or not tells whether it is currently attached.
            if (isAdded != selected) {
                if (selected) {
                    addChild(overlay)
                } else {
                    removeChild(overlay)
                }
            }
        }
    }

    private fun pressDown(value: InputEvent) {
        state = 2
    }

    private fun pressUp(value: InputEvent) {
        // Only a press that started on this button (state 2) can complete; state returns to 1
        // before any signal so listeners see the up state.
        if (state != 2) {
            return
        }

        state = 1
        if (value.getType2() == 3) {
            return
        }

        if (isHit()) {
            value.consumed = true
            // Toggling happens before onClick and onPress, so both see the new selected value.
            if (toggleable) {
                val newSelected = !selected
                selected = newSelected
            }

            onClick()
            onPress.emit(this)
        }
    }

    private fun refreshState() {
        updatePressedState()
    }

    private fun updateOverlayAlpha() {
        // Applies only when the up skin is an AlphaSkin with a nonzero alphaOverride. Example:
        // index 500, element 5 of _worldTransform 480 and height 40 give 520 > 500, so
        // skipStyleLookup becomes true; an index of -1 always gives false.
        dataSource?.let { dataSourceValue ->
            val skin = upSkin
            if (skin is AlphaSkin && skin.alphaOverride != 0f) {
                skin.skipStyleLookup = dataSourceValue.getIndex() != -1 && this._worldTransform[5] + height > dataSourceValue.getIndex()
            }
        }
    }

    /**
     * Custom data source whose changes toggle the active state of an AlphaSkin up skin.
     */
    var dataSource: ButtonDataSource? = null
        set(value) {
            // The tick listener moves from the old source to the new one, and the check runs at
            // once so the skin matches without waiting for a change.
            val old = field
            if (old === value) {
                return
            }

            old?.changeEvent?.unsubscribe(overlayTickListener)
            field = value
            if (value == null) {
                return
            }

            value.changeEvent.addListenerNow(overlayTickListener)
            updateOverlayAlpha()
        }

    private fun updatePressedState() {
        (currentSkin as? Pressable)?.isPressed = state == 2 && isHit()
    }

    private fun resetPressedState() {
        // Used on drag: once state is back to 1, the following pressUp returns early and no
        // onPress is emitted.
        if (state == 2) {
            state = 1
        }
    }

    /**
     * Allows defining padding at once.
     */
    fun setPadding(value: Float) {
        leftPadding = value
        rightPadding = value
        topPadding = value
        bottomPadding = value
    }

    /**
     * Allows defining horizontal padding at once, responds to RTL layout.
     */
    fun setHorizontalPadding(value: Float) {
        // Only one side is set: left when touchFriendly and RTL, right otherwise.
        // setMirroredHorizontalPadding sets the opposite side.
        if (touchFriendly && LocaleManager.rtlLayout) {
            leftPadding = value
        } else {
            rightPadding = value
        }
    }

    /**
     * Allows defining the top and bottom padding at once.
     */
    fun setVerticalPadding(value: Float) {
        topPadding = value
        bottomPadding = value
    }

    /**
     * Allows defining inverted horizontal padding at once, responds to RTL layout.
     */
    fun setMirroredHorizontalPadding(value: Float) {
        if (touchFriendly && LocaleManager.rtlLayout) {
            rightPadding = value
        } else {
            leftPadding = value
        }
    }

    override fun isFocusable(): Boolean {
        return super.isFocusable()
    }

    override fun setFocusable(value: Boolean) {
        super.setFocusable(value)
        // Visuals are applied again because isFocusable forces white, full-alpha colors in both
        // style methods.
        updateVisuals()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            if (super.isWorldEnabled == value) {
                return
            }

            super.isWorldEnabled = value
            // A content rebuild is requested so that applyColors runs again and halves or restores
            // the alpha.
            needsRebuild = true
            scheduleUpdate()
        }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // updateOverlayAlpha depends on world position, so it must run whenever the world
        // transform changes.
        updateOverlayAlpha()
    }

    override fun doStageAdded() {
        val stage = checkNotNull(this.stage)

        val manager = stage.manager
        // Names set while off stage only changed the count; here they get their subscription.
        if (listenerCount != 0) {
            manager.changeEvent.addListenerNow(visualTickListener)
        }

        super.doStageAdded()

        // The label is created now because creating it needs the stage and fontStyle.
        text?.let {
            ensureLabel().setText(it)
        }

        onMotion.addListenerNow(motionListener)
        updateVisuals()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(this.stage)

        val manager = stage.manager
        // This mirrors doStageAdded, so no listener stays attached to the manager or to onMotion
        // after removal.
        if (listenerCount != 0) {
            manager.changeEvent.unsubscribe(visualTickListener)
        }

        onMotion.unsubscribe(motionListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        resetPressedState()
    }

    override fun onSelectKey(e: KeyEvent2) {
        super.onSelectKey(e)
        // Keyboard selection emits onPress only, without toggling selected or calling onClick.
        e.consumed = true
        onPress.emit(this)
    }

    override fun onUpdate() {
        // Skin and content come first, and layoutLabel sizes the button before positions are
        // computed from width and height.
        if (layoutDirty || dirty) {
            updateSkin()
        }

        if (needsRebuild) {
            updateContent()
        }

        layoutLabel()

        val skin = currentSkin
        if (skin != null) {
            DisplayUtil.setSize(skin, actualWidth, actualHeight)
            if (skin is AlphaSkin) {
                skin.update()
            }

            // Position and pivot both sit at the floored center, so the half-turn rotation leaves
            // the skin in place.
            if ((centerOnPress && state == 2)) {
                skin.x = floor(this.width / 2f)
                skin.y = floor(this.height / 2f)
                skin.pivotX = floor(this.width / 2f)
                skin.pivotY = floor(this.height / 2f)
                skin.rotation = Math.PI.toFloat()
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }

        overlay?.let {
            DisplayUtil.setSize(it, actualWidth, actualHeight)
        }

        val rtlLayout = LocaleManager.rtlLayout
        // The label position falls back to the content position when no branch below assigns it
        var x = 0f
        val contentView = this.contentView
        val label = this.label
        if (contentView != null) {
            // Example for align 1: width 100 and a content width of 20 give x = 50 - 10 = 40.
            // Align 0 uses leftPadding, or the right edge minus rightPadding in RTL.
            when (labelAlign) {
                0 -> {
                    x = leftPadding
                    if (rtlLayout) {
                        x = width - contentView.width - rightPadding
                    }
                }
                1 -> x = (this.width / 2f) - (contentView.getWidth() / 2f)
            }

            if (labelAlign == 2) {
                // Align 2 puts the content after the label, so a label is required; checkNotNull
                // throws without one.
                x = leftPadding + checkNotNull(label).width + iconGap
            }

            val y = (this.height / 2f) - (contentView.height / 2f)
            contentView.x = floor(x)
            contentView.y = floor(y)
        }

        if (label != null) {
            if (contentView != null) {
                // With align 0 the label goes after the content plus iconGap, or before it in RTL;
                // with align 2 it starts at leftPadding.
                when (labelAlign) {
                    0 -> {
                        x = contentView.x + contentView.width + iconGap
                        if (rtlLayout) {
                            x = contentView.x - iconGap - label.width
                        }
                    }

                    2 -> x = leftPadding
                }
            } else {
                x = leftPadding
                if (labelAlignNoContent == 1) {
                    x = width / 2f - label.width / 2f
                }

                if (labelAlignNoContent == 2) {
                    x = width - label.width
                }
            }

            // The label is centered inside the padded height. Example: actualHeight 40, top 4,
            // bottom 6 and label height 14 give 4 + (40 - 14 - 10) / 2 = 12.
            val y = topPadding + (actualHeight - label.height - topPadding - bottomPadding) / 2f
            label.x = floor(x)
            label.y = floor(y)
            applyLabelStyle()
        }
    }

    fun ensureLabel(): TextField {
        var label = _label
        // The label is created only once; later calls return the existing one.
        if (label == null) {
            label = TextFieldFactory.instance.createTextFieldWithDefaultManager(fontStyle)
            addChild(label)
            _label = label
            label.setText(text ?: "")
            applyLabelStyle()
            scheduleUpdate()
        }

        return label
    }

    private fun layoutLabel(): Boolean {
        val autoWidth = explicitWidth.isNaN()
        val autoHeight = explicitHeight.isNaN()
        // Automatic sizing applies only when width or height has no explicit value; otherwise
        // nothing is resized.
        if (!autoWidth && !autoHeight) return false

        var w2 = 0f
        var h2 = 0f
        val contentView = this.contentView
        if (contentView != null && !layoutFixed) {
            if (autoWidth) {
                w2 = contentView.width + 0f
                if (label != null) {
                    w2 += iconGap
                }
            }
            if (autoHeight) {
                h2 = contentView.height
            }
        }

        label?.let {
            if (autoWidth) {
                w2 += it.width
            }
            if (autoHeight) {
                h2 = MathUtil.max(h2, it.height)
            }
        }

        // Width is content plus gap plus label plus horizontal padding; height is the larger of
        // content and label plus vertical padding. Example: content 24, gap 8 and label 60 with
        // paddings 10 and 10 give 112.
        return applySize(w2 + (leftPadding + rightPadding), h2 + (topPadding + bottomPadding), false)
    }

    companion object
}
