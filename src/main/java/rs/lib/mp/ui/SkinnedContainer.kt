/*
 * Lays out one content control inside margins and puts a skin display object behind it, choosing
 * among up, pressed and over skins by state. Setters for margins, content, skins and pressed state
 * store the value and call scheduleUpdate. Skin changes also set the invalid flag through
 * invalidate3, so the actual skin swap happens later, in onUpdate or on demand in getSkin.
 * onUpdate sizes the content from the explicit size minus the margins, derives the container size
 * back from the content, then stretches the skin to the actual size. An optional scroll target
 * drives updateClip, which sets skipStyleLookup on an AlphaSkin up skin when the container reaches
 * below the visible bottom.
 */
package rs.lib.mp.ui

import app.button.AlphaSkin
import app.button.ButtonDataSource
import app.button.Pressable
import app.button.RsControl
import app.locale.LocaleManager
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.track.RsBox

open class SkinnedContainer protected constructor() : RsControl() {
    private var marginTop = 0f
    private var marginBottom = 0f
    private var marginLeft = 0f
    private var marginRight = 0f
    private var pressed = false
    /**
     * Set by invalidate3 and cleared by updateSkin; while it is true, the shown skin may not match
     * selectSkin.
     */
    private var invalid = false
    private var inLayout = false
    private var currentSkin: DisplayObject? = null
    private var upSkin: DisplayObject? = null
    private var pressedSkin: DisplayObject? = null
    var overSkin: DisplayObject? = null
        set(value) {
            field = value
            invalidate3()
        }
    private var scrollTarget: ButtonDataSource? = null

    /**
     * inLayout is true only while onUpdate runs, so size changes that the layout pass itself
     * causes in the content don't schedule another update.
     */
    private val contentListener = ObjectEventListener<Event> ct@{
        if (inLayout) return@ct
        this@SkinnedContainer.scheduleUpdate()
    }

    @get:JvmName("contentValue")
    var content: RsControl? = null
        set(value) {
            // The identity check avoids detaching and re-adding the same control. The old content
            // is unsubscribed and removed before the new one is added, so only the current content
            // is listened to.
            if (field === value) return
            field?.let {
                it.sizeChanged.unsubscribe(contentListener)
                removeChild(it)
            }
            field = value
            field?.let {
                addChild(it)
                it.sizeChanged.addListenerNow(contentListener)
            }
            scheduleUpdate()
        }
    var currentUpSkin: DisplayObject?
        get() = upSkin
        set(value) {
            if (upSkin === value) return
            upSkin = value
            invalidate3()
        }

    private val scrollListener = ObjectEventListener<Any?> {
        updateClip()
    }

    private var typeName = "RsSkinnedContainer"

    /**
     * Whether margins and skin are mirrored in right-to-left layouts.
     */
    var supportsRtl = true

    fun getContent(): RsControl? = content

    /** The display object the container presents; subclasses may name another (TimeIndicator). */
    open fun getTarget(): DisplayObject? = getDefaultTarget()

    fun getDefaultTarget(): DisplayObject? = content

    /** The target changed: the skin is picked again on the next update. */
    protected fun invalidateTarget() = invalidate3()

    constructor(content: RsControl?) : this() {
        this.content = content
    }

    /**
     * The horizontal margin is the leading one: the right margin in right-to-left layouts when
     * supportsRtl is on, otherwise the left. The other side keeps its value.
     */
    fun setMarginHorizontal(value: Float) {
        if (supportsRtl && LocaleManager.rtlLayout) {
            setMarginRight(value)
        } else {
            setMarginLeft(value)
        }
    }

    override fun getStyleName(): String {
        return typeName
    }

    override fun onStateChange() {
        super.onStateChange()
        invalidate3()
    }

    fun setMarginLeft(value: Float) {
        if (marginLeft == value) return
        marginLeft = value
        scheduleUpdate()
    }

    fun getMarginLeft(): Float {
        return marginLeft
    }

    fun setMarginRight(value: Float) {
        if (marginRight == value) return
        marginRight = value
        scheduleUpdate()
    }

    fun getMarginRight(): Float {
        return marginRight
    }

    fun setMarginBottom(value: Float) {
        if (this.marginBottom == value) return
        this.marginBottom = value
        scheduleUpdate()
    }

    fun setMarginTop(marginTop: Float) {
        if (this.marginTop == marginTop) return
        this.marginTop = marginTop
        scheduleUpdate()
    }

    open fun setPressed(pressed: Boolean) {
        if (this.pressed == pressed) return
        this.pressed = pressed
        // The local copy lets the smart cast to Pressable work on the mutable property; a skin
        // chosen later by updateSkin is given the pressed flag there.
        val currentSkin = this.currentSkin
        if (currentSkin is Pressable) {
            currentSkin.isPressed = pressed
        }
        invalidate3()
    }

    open fun isPressed(): Boolean {
        return this.pressed
    }

    fun setScrollTarget(value: ButtonDataSource?) {
        if (scrollTarget === value) return
        scrollTarget?.onChange?.unsubscribe(scrollListener)
        scrollTarget = value
        if (value == null) return
        value.onChange.addListenerNow(scrollListener)
        updateClip()
    }

    /**
     * Sets the up skin (currentUpSkin).
     */
    fun setSkin(value: DisplayObject?) {
        currentUpSkin = value
    }

    fun getSkin(): DisplayObject? {
        if (this.invalid) {
            updateSkin()
        }
        return currentSkin
    }

    fun invalidate3() {
        this.invalid = true
        scheduleUpdate()
    }

    fun isInvalid(): Boolean {
        return invalid
    }

    protected open fun layoutWithoutContent() {
        // to override
    }

    /**
     * invalid is cleared first, so it is cleared even when the selected skin is unchanged and the
     * method returns early. A new skin is inserted at index 0 so it draws beneath the content.
     */
    protected fun updateSkin() {
        this.invalid = false
        val selectedSkin = selectSkin()
        val currentSkin0 = currentSkin
        if (currentSkin0 === selectedSkin) return
        currentSkin0?.let { removeChild(it) }
        currentSkin = selectedSkin
        (selectedSkin as? Pressable)?.isPressed = this.pressed
        if (selectedSkin != null) {
            addChildAt(selectedSkin, 0)
        }
    }

    /**
     * Priority is over skin, then pressed skin, then up skin, each only when set. For example, a
     * pressed container with no pressedSkin keeps upSkin. The over skin wins whenever
     * isFocusable() is true.
     */
    protected open fun selectSkin(): DisplayObject? {
        var skin = upSkin
        if (this.pressed && pressedSkin != null) skin = pressedSkin
        if (isFocusable() && overSkin != null) skin = overSkin
        return skin
    }

    override fun onUpdate() {
        inLayout = true
        var w = if (explicitWidth.isNaN()) Float.NaN else explicitWidth
        var h = if (explicitHeight.isNaN()) Float.NaN else explicitHeight
        val currentContent = this.content
        if (currentContent != null) {
            if (!w.isNaN()) {
                // Example: explicitWidth 100 with margins 8 and 12 gives the content a width of
                // 80; after validate, the container width becomes 8 + content width + 12, which
                // differs from 100 if the content did not keep 80.
                currentContent.width = (w - (marginLeft + marginRight))
            }
            if (!h.isNaN()) {
                currentContent.height = (h - (marginTop + marginBottom))
            }
            currentContent.validate()
            currentContent.x = marginLeft
            currentContent.y = marginTop
            w = marginLeft + currentContent.width + marginRight
            h = marginTop + currentContent.height + marginBottom
            applySize(w, h, false)
        } else {
            layoutWithoutContent()
        }
        // The skin is swapped after applySize so the code below sizes the new skin in the same
        // pass.
        if (invalid) updateSkin()

        // the skin is mirrored for right-to-left layouts
        val rtlMirrored = supportsRtl && LocaleManager.rtlLayout

        val skin = currentSkin
        if (skin != null) {
            skin.x = if (rtlMirrored) -w else 0f
            DisplayUtil.setSize(skin, actualWidth, actualHeight)
            if (skin is RsBox) {
                skin.revalidate()
            }
        }
        inLayout = false
    }

    /**
     * Scheduling also reaches the content, so a margin or skin change lays out the child again
     * too.
     */
    override fun scheduleUpdate() {
        super.scheduleUpdate()
        this.content?.scheduleUpdate()
    }

    /**
     * The clip state depends on the world position, so it is recomputed whenever the transform
     * updates.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateClip()
    }

    private fun updateClip() {
        val scrollTarget = this.scrollTarget
        if (scrollTarget == null) {
            return
        }

        val skin = this.upSkin
        if (skin is AlphaSkin == false) {
            return
        }
        var alphaSkin = skin as AlphaSkin

        if (alphaSkin.alphaOverride == 0f) {
            return
        }
        // A bottom of -1 means no limit. Otherwise, with world y 300, height 50 and bottom 320,
        // 300 + 50 > 320, so skipStyleLookup becomes true. Element 5 of the world transform is
        // used as the on-screen y.
        val bottom = scrollTarget.getVisibleBottom()
        val py = this._worldTransform[5]
        val ph = this.height
        alphaSkin.skipStyleLookup = bottom != -1 && (py + ph) > bottom
    }

    companion object
}
