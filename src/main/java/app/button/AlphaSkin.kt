/*
 * Draws a body display object with alpha and color taken from the stage manager's style keys, with
 * fallbacks to local overrides, brightness and tints. The look switches between released and
 * pressed values according to isPressed or selected. A highlight mode instead pulses the alpha on
 * a 16 ms ticker. Style key setters keep a count of non-null keys so a change listener stays on
 * the manager only while some key is set and the skin is on stage. Off stage, refresh and the
 * isPressed setter do nothing, and doStageAdded reapplies the look.
 */
package app.button

import app.tween.Tween
import kotlin.math.abs
import app.track.RsBox
import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.CircleDrawable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderStage
import runtime.Clock
import app.time.DelayTimer

/**
 * Creates an alpha skin
 */
class AlphaSkin(body: DisplayObject) : RsBox(), Pressable {


    var body: DisplayObject = body
        private set

    private val fadeDuration = 250

    var defaultColor = -1

    var alphaName: String? = null
        set(value) {
            if (field == value) return
            val nullnessChanged = (field == null) != (value == null)
            field = value
            invalidate()
            // Passes the new value so that updateListenerRegistration can count up or down, and
            // only when the key switches between null and non-null.
            if (nullnessChanged) updateListenerRegistration(value)
        }

    var colorName: String? = null
        set(value) {
            if (field == value) return
            val nullnessChanged = (field == null) != (value == null)
            field = value
            invalidate()
            if (nullnessChanged) updateListenerRegistration(value)
        }

    var pressedAlphaOverride: Float = Float.NaN

    var darkAlphaName: String? = null
        set(value) {
            if (field == value) return
            val nullnessChanged = (field == null) != (value == null)
            field = value
            if (nullnessChanged) updateListenerRegistration(field)
        }

    var pressedColorOverride: Int = -1

    var darkColorName: String? = null
        set(value) {
            if (field == value) return
            val nullnessChanged = (field == null) != (value == null)
            field = value
            if (nullnessChanged) updateListenerRegistration(field)
        }

    var highlighting: Boolean = false
        private set

    /**
     * Skips style lookup.
     */
    var skipStyleLookup: Boolean = false
        set(value) {
            // When true, style alpha keys are not read: the alpha becomes 0.9, unless an override
            // or useHalfAlpha decides it.
            if (field == value) return
            field = value
            refresh()
        }

    var alphaOverride = Float.NaN

    /**
     * The alpha used where the style gives none (NaN: fully opaque).
     */
    var brightness: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    /**
     * The colors used where the style gives none, released and pressed (-1: the default color).
     */
    var tint: Int = -1
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    var darkTint: Int = -1
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    /**
     * If set, alpha is 0.5 for both pressed and unpressed state.
     * It has precedence over style alpha keys
     */
    var useHalfAlpha: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    private val highlightPeriodMs = 3000L
    private var highlightTicker: DelayTimer? = null
    private var highlightStartTime = 0L

    private var pressTween: Tween? = null
    private var releaseTween: Tween? = null

    /**
     * Cache behind updateAlpha; tickHighlight writes the body directly without updating it.
     */
    private var currentAlpha = 0f

    /**
     * Cache behind applyColor, compared before the body color is written.
     */
    private var colorValue = 0xffffff

    private var lastColor = 0

    private var lastAlpha = 0f

    /**
     * Number of non-null style keys; the manager listener is attached while it is above zero.
     */
    private var highlightCount = 0

    /**
     * Precedence: pressedAlphaOverride, then 0.5 for useHalfAlpha, then the darkAlphaName style
     * value. A NaN from that step falls back to brightness, or 1 when brightness is NaN. With
     * skipStyleLookup and no half alpha the result is 0.9.
     */
    private fun pressAlpha(): Float {
        if (!pressedAlphaOverride.isNaN()) return pressedAlphaOverride
        var m = 0.9f
        if (useHalfAlpha) {
            m = 0.5f
        } else if (!skipStyleLookup) {
            m = stage!!.manager.getFloatProperty(darkAlphaName)
        }
        if (m.isNaN()) {
            m = if (brightness.isNaN()) 1f else brightness
        }
        return m
    }

    private fun pressColor(): Int {
        if (pressedColorOverride != -1) return pressedColorOverride
        // -1 from the style lookup means no color, so the fallbacks are darkTint, then tint, then
        // defaultColor.
        var c = stage!!.manager.getIntProperty(darkColorName)
        if (c == -1) {
            c = if (darkTint != -1) darkTint else if (tint != -1) tint else defaultColor
        }
        return c
    }

    private fun releaseAlpha(): Float {
        if (!alphaOverride.isNaN()) return alphaOverride
        var m = 0.9f
        if (useHalfAlpha) {
            m = 0.5f
        } else if (!skipStyleLookup) {
            m = stage!!.manager.getFloatProperty(alphaName)
        }
        if (m.isNaN()) {
            m = if (brightness.isNaN()) 1f else brightness
        }
        return m
    }

    private fun releaseColor(): Int {
        // A set defaultColor wins over the colorName style value and over tint.
        if (defaultColor != -1) return defaultColor
        var c = stage!!.manager.getIntProperty(colorName)
        if (c == -1) {
            c = if (tint != -1) tint else defaultColor
        }
        return c
    }

    init {
        addChild(body)
    }

    private val tickListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            // requireStage in tickHighlight needs a stage, so a tick that arrives off stage is
            // logged and skipped instead.
            if (stage == null) {
                Logger.logException(IllegalStateException("stage is null"))
                return
            }
            tickHighlight()
        }
    }

    /**
     * Any style change on the manager recomputes color and alpha.
     */
    private val countListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            refresh()
        }
    }

    private fun applyAlpha(alpha: Float) {
        // An alpha of zero or below also hides the body.
        body.isVisible = alpha > 0
        body.alpha = alpha
    }

    private fun updateAlpha(alpha: Float) {
        if (currentAlpha == alpha) return
        currentAlpha = alpha
        applyAlpha(alpha)
    }

    fun applyColor(value: Int) {
        // Without an event dispatcher on the current thread host the color is left unchanged;
        // checkNotNull throws if there is no host.
        if (checkNotNull(Clock.threadHost()).eventDispatcher == null) return
        if (colorValue == value) return
        colorValue = value
        body.color = value
    }

    /**
     * The 3000 ms period is mapped to k in [0,1). Between 0.15 and 0.85, m is 1 and alpha is 0.9.
     * Near the boundary alpha dips: k=0 gives ((0+0.15)%1)/0.3=0.5, so m=0 and alpha=0.2. k=0.9
     * gives 0.05/0.3=0.167, so m=0.667 and alpha is about 0.667. Each cycle thus dims for 900 ms.
     */
    private fun tickHighlight() {
        val color = requireStage().manager.getIntProperty("highlightColor")
        val dt: Long = Clock.now() - highlightStartTime
        val p = dt % highlightPeriodMs

        val period: Float = highlightPeriodMs.toFloat()
        val k = p.toFloat() / period

        val h = 0.3f
        val maxK = 1f - h / 2
        val minK = 0f + h / 2

        val m: Float
        if (k > minK && k < maxK) {
            m = 1f
        } else {
            m = abs(((k + minK) % 1) / h - 0.5f) * 2
        }
        val alpha = (0.2f + 0.7f * m)
        applyAlpha(alpha)
        body.color = color
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val s: RenderStage = checkNotNull(stage)
        val manager = s.manager
        // Re-adds the listener that was removed on stage removal, or was never added because the
        // keys were set off stage.
        if (highlightCount != 0) {
            manager.changeEvent.addListener(countListener)
        }
        // Starts the ticker that startHighlight created but could not start without a stage.
        if (highlighting) {
            checkNotNull(highlightTicker).start()
            highlightStartTime = Clock.now()
        }
        refresh()
    }

    override fun doStageRemoved() {
        // Runs before super so that stage is still set when the listener and ticker are released.
        val s: RenderStage = checkNotNull(stage)
        val manager = s.manager
        if (highlightCount != 0) {
            manager.changeEvent.removeListener(countListener)
        }
        if (highlighting) {
            checkNotNull(highlightTicker).stop()
        }
        super.doStageRemoved()
    }

    override fun onValidate() {
        // A circle's radius is half the width, and the circle is placed at (r, r) so it fills the
        // box from the top left.
        if (body is CircleDrawable) {
            val r = width / 2
            (body as CircleDrawable).radius = r
            body.x = r
            body.y = r
        } else {
            DisplayUtil.setSize(body, width, height)
            // A body with scale -1 is shifted right by its drawn width.
            if (body.scale == -1f) {
                body.x = DisplayUtil.drawWidth(body)
            }
        }
        refresh()
    }

    /**
     * A selected skin looks pressed.
     */
    private var selected = false

    fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        refresh()
    }

    fun update() {
        validate()
    }

    private fun computeAlpha(): Float {
        val stage = checkNotNull(stage)
        val manager = stage.manager
        // A selected skin uses the pressed values even when it is not pressed.
        return if (isPressed || selected) {
            pressAlpha()
        } else {
            releaseAlpha()
        }
    }

    private fun computeColor(): Int {
        val stage = checkNotNull(stage)
        val manager = stage.manager
        return if (isPressed || selected) {
            pressColor()
        } else {
            releaseColor()
        }
    }

    fun startHighlight() {
        if (highlighting) {
            severe("already highlighting")
            return
        }
        highlighting = true
        // The ticker and its listener are created once and reused by later start and stop calls.
        val ticker = highlightTicker ?: run {
            val ticker = DelayTimer(16L)
            highlightTicker = ticker
            ticker.tickEvent.addListener(tickListener)
            ticker
        }
        // Off stage the ticker is created but not started; doStageAdded starts it once a stage exists.
        if (stage == null) {
            return
        }
        ticker.start()
        highlightStartTime = Clock.now()
        refresh()
    }

    fun stopHighlight() {
        if (!highlighting) {
            severe("Not highlighting yet")
            return
        }
        highlighting = false
        // The ticker is stopped but kept for reuse; refresh then restores the normal look.
        checkNotNull(highlightTicker).stop()
        refresh()
    }

    private fun updateListenerRegistration(value: String?) {
        // Counts the non-null style keys; each setter passes the new value only when a key turns
        // null or non-null, so setting a key to null lowers the count and setting one raises it.
        highlightCount += if (value == null) -1 else +1
        // Off stage only the count changes; doStageAdded attaches the listener later.
        val s: RenderStage = stage ?: return
        val manager = s.manager
        // Attaching only on the move to 1 and detaching on the move to 0 keeps a single
        // registration.
        if (highlightCount == 1) {
            manager.changeEvent.addListener(countListener)
        } else if (highlightCount == 0) {
            manager.changeEvent.removeListener(countListener)
        }
    }

    fun refresh() {
        val stage = stage ?: return
        val color = computeColor()
        val alpha = computeAlpha()
        lastColor = color
        lastAlpha = alpha
        // While highlighting, the pulse owns alpha and color; the computed values are only stored.
        if (highlighting) {
            tickHighlight()
        } else {
            if (pressTween?.isRunning == true) pressTween!!.stop()
            if (releaseTween?.isRunning == true) releaseTween!!.stop()
            // Writing to the body first ensures the look is applied even if the caches still match
            // while the body holds values written by tickHighlight.
            applyAlpha(alpha)
            body.color = color
            updateAlpha(alpha)
            applyColor(color)
        }
    }

    override var isPressed: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Off stage the new state is only stored, and refresh applies it in doStageAdded.
            val stage = stage ?: return
            val color = computeColor()
            val alpha = computeAlpha()
            lastColor = color
            lastAlpha = alpha
            if (pressTween?.let { t -> t.isRunning } ?: false) {
                pressTween?.let { t ->
                    t.stop()
                }
            }
            if (releaseTween?.let { t -> t.isRunning } ?: false) {
                releaseTween?.let { t ->
                    t.stop()
                }
            }
            updateAlpha(alpha)
            applyColor(color)
        }

    override fun doDispose() {
        // Detaches the tick listener before dropping the ticker, so no later tick reaches a
        // disposed skin.
        highlighting = false
        highlightTicker?.let { ticker ->
            ticker.tickEvent.removeListener(tickListener)
            ticker.stop()
        }
        highlightTicker = null
        super.doDispose()
    }

    /**
     * Rounds the skin's corners to [radius] pixels: the nine-slice frame of the body is scaled to
     * corners of that size (a body of another kind has no corners to round).
     */
    fun setCornerRadius(radius: Int) {
        (body as? app.track.NineSliceBox)?.setCornerSize(radius.toFloat())
    }
}
