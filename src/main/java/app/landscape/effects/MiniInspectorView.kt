/*
 * Shows the air temperature as text with an expand triangle beside it, sized for the device and
 * orientation. Once on stage it listens for UI, moment, unit system and stage size changes and
 * removes those listeners when taken off stage. relayout sets the size, text and colours, and
 * layoutWithoutContent centres the text and places the mark. setExpanded toggles the mark and
 * emits visibilityEvent.
 */
package app.landscape.effects

import device.DeviceInfo
import landscape.YoStage
import app.moment.MomentModel
import app.moment.MomentDelta
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.SkinnedContainer
import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import app.time.DelayTimer
import app.core.UnitSystemManager
import app.weather2.WeatherFormatter

class MiniInspectorView(private val momentModel: MomentModel) : SkinnedContainer(null) {
    private var expanded = false
    private var expandedContainer: DisplayObjectContainer? = null
    lateinit var txt: TextField
        private set
    /**
     * When true, selectSkin returns expandedContainer instead of the up skin.
     */
    private var useContainer = false
    /**
     * Gates the tick pulse and stops updateColors from overwriting the mark's alpha.
     */
    private var hasAnimation = false
    private lateinit var expandMark: DisplayObject
    private var animationTimer: DelayTimer? = null
    var visibilityEvent = FunctionSignal()
    private val periodMs = 1500
    private var indicatorName = "TemperatureIndicator"

    /**
     * Phone in portrait gets the small font; everything else gets the default.
     */
    private val textStyle: FontStyle
        get() = if (DeviceInfo.isPhone() && !requireStage().isLandscape()) {
            requireStage().getUiManager().requireLayout.smallFontStyle
        } else {
            requireStage().getUiManager().requireLayout.getDefaultFontStyle()
        }

    fun getExpanded(): Boolean = expanded

    /**
     * Repeated values are ignored; the mark is touched only on stage, and relayout re-applies it
     * later.
     */
    fun setExpanded(b: Boolean) {
        if (expanded == b) return
        expanded = b
        if (isOnStage()) {
            expandMark.setVisible(b)
        }
        invalidateLayout()
        visibilityEvent.emit(null)
    }

    override fun selectSkin(): DisplayObject? {
        val skin = currentUpSkin
        return if (useContainer) expandedContainer else skin
    }

    override fun doDispose() {
        super.doDispose()
        animationTimer?.stop()
        animationTimer = null
    }

    /**
     * The mark starts hidden and is scaled 1.5 on large screens.
     */
    override fun doInit() {
        val t = TextFieldFactory.createTextFieldWithDefaultManager(textStyle)
        addChild(t)
        txt = t

        val mark = YoStage.getInstance().uiAtlas.createSprite("left-expand-triangle")
        mark.setColor(0xffffff)
        mark.setVisible(false)
        if (DeviceInfo.isLargeScreen()) {
            mark.setScale(1.5f)
        }
        addChild(mark)
        expandMark = mark
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().getUiManager().changeEvent.addListenerNow(colorListener)
        momentModel.deltaEvent.addListenerNow(momentChangeListener)
        UnitSystemManager.changeEvent.addListenerNow(threadListener)
        requireStage().sizeEvents.addListenerNow(relayoutListener)
        // Runs once at once so the first frame has size and text.
        relayout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().getUiManager().changeEvent.unsubscribe(colorListener)
        momentModel.deltaEvent.unsubscribe(momentChangeListener)
        UnitSystemManager.changeEvent.unsubscribe(threadListener)
        requireStage().sizeEvents.unsubscribe(relayoutListener)
    }

    private fun relayout() {
        val densityScale = requireStage().getUiManager().densityScale
        // With density 2 on a phone in portrait: 140*2*0.8 = 224 by 72, and the content area
        // becomes 304 by 152.
        var w = 140f * densityScale
        var h = 45f * densityScale
        val scale = if (DeviceInfo.isPhone()) {
            if (requireStage().isLandscape()) 1f else 0.8f
        } else {
            1.4f
        }
        w *= scale
        h *= scale
        setSize(w, h)
        // Touch area extends beyond the visible size
        contentHeight = h + 40 * densityScale
        contentWidth = w + 40 * densityScale
        txt.setFontStyle(textStyle)
        val md = WeatherFormatter.formatAirTemperature(momentModel.momentWeather, false, false)
        txt.text = md
        updateColors()
        expandMark.setVisible(expanded)
        invalidate()
    }

    private fun updateColors() {
        val props = requireStage().getUiManager()
        val color = props.getIntProperty("color")
        var alpha = props.getFloatProperty("alpha")
        // A disabled world halves the alpha.
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        txt.multColor = color
        txt.setAlpha(alpha)
        expandMark.setColor(color)
        // While animating, tickListener owns the mark's alpha.
        if (!hasAnimation) {
            expandMark.setAlpha(alpha)
        }
    }

    override fun layoutWithoutContent() {
        if (isInvalid()) {
            updateSkin()
        }
        // Floored centring: width 224 and text 60 give x 82.
        txt.setX(kotlin.math.floor((getWidth() / 2f - txt.getWidth() / 2f).toDouble()).toFloat())
        txt.setY(kotlin.math.floor((getHeight() / 2f - txt.getHeight() / 2f).toDouble()).toFloat())
        val densityScale = requireStage().getUiManager().densityScale
        expandMark.setX(kotlin.math.floor((4 * densityScale).toDouble()).toFloat())
        // Vertical centring uses explicitHeight rather than the content height.
        val cy = explicitHeight / 2f
        expandMark.setY(kotlin.math.floor((cy - DisplayUtil.getHeightOf(expandMark) / 2).toDouble()).toFloat())
        DisplayUtil.setSize(getSkin(), explicitWidth, explicitHeight)
        updateColors()
    }

    private val momentChangeListener: ObjectEventListener<DeltaEvent> = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as MomentDelta
            // Only full or weather changes reformat the temperature.
            if (delta.allChanged || delta.weatherChanged) {
                relayout()
            }
        }
    }

    private val threadListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Unit system changes hand relayout as a block to threadController.cancel.
            threadController.cancel {
                relayout()
            }
        }
    }

    private val relayoutListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            relayout()
        }
    }

    private val colorListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    override fun getStyleName(): String {
        return indicatorName
    }

    // Pulses the expand mark's alpha over each period
    private val tickListener: ObjectEventListener<DelayTimer> = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            if (!hasAnimation) return
            if (!isOnStage()) return
            // Throws if no animation timer exists while hasAnimation is set.
            val timer = animationTimer ?: throw IllegalStateException("Required value was null.")
            // Triangle wave over 1500 ms: elapsed 0 gives 1, 375 gives 0.5, 750 gives 0.
            var v = kotlin.math.abs((timer.getElapsed() % periodMs) / periodMs.toFloat() - 0.5f) * 2f
            v *= 1f
            if (!isWorldEnabled) {
                v *= 0.5f
            }
            expandMark.setAlpha(v)
        }
    }

    init {
        setName("TemperatureIndicator")
    }

    companion object {
    }
}
