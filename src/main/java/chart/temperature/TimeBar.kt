package chart.temperature

import app.button.RsControl
import app.locale.LocaleManager
import app.location2.Location3
import app.moment.MomentModel
import app.time.Moment
import app.time.TimeUtils
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.KeyEvent2

/**
 * The time line under the forecast panel: hours of the shown day (or, expanded, of the window
 * that starts at the shown hour) from leftMargin to width - leftMargin, with the temperature,
 * weather and time layers over it and a cursor at [timeModel]. A tap or drag moves timeModel to
 * the time under the finger; left and right keys move it by [hourStep] hours (before now, to live).
 */
class TimeBar(val location: Location3, val momentModel: MomentModel) : RsControl() {

    /**
     * The moment the bar shows; a tap changes it and emits timeModel.onChange.
     */
    val timeModel = Moment()

    val cursor: TimeBarCursor

    var isExpanded = false

    var visibleHours = 24
        private set

    private var margin = 0f
    private var gap = 0f
    private var leftInset = 0f
    private var hourStep = 1
    private var topOffset = 0
    private var focused = false
    private var dragging = false
    private val keyHandler = KeyHandlerAdapter(this)

    private val timeLayer: TimeLayer
    private val weatherLayer: WeatherLayer
    private val temperatureLayer: TemperatureLayer

    init {
        setName("TimeBar")
        // The skin's TimeBar handler (today bar, cursor textures) is found by the style name.
        setStyleName("TimeBar")
        setInteractive(true)
        weatherLayer = WeatherLayer(this)
        addChild(weatherLayer)
        temperatureLayer = TemperatureLayer(this)
        addChild(temperatureLayer)
        timeLayer = TimeLayer(this)
        addChild(timeLayer)
        cursor = TimeBarCursor(this)
        addChild(cursor)
        timeModel.onChange.connectFunction {
            // The layers lay out the shown day (expanded, the hours from the shown one) anew.
            weatherLayer.invalidate()
            temperatureLayer.invalidate()
            invalidate()
            true
        }
    }

    val leftMargin: Float
        get() = margin + leftInset

    fun setLeftMargin(value: Float) {
        margin = value
        invalidate()
    }

    fun setGap(value: Float) {
        gap = value
        invalidate()
    }

    fun setLeftInset(value: Float) {
        leftInset = value
        invalidate()
    }

    /**
     * Hours one key press moves the time; -1 (paid licence) keeps one hour.
     */
    fun setHourStep(value: Int) {
        hourStep = if (value <= 0) 1 else value
    }

    fun setVisibleHours(value: Int) {
        if (value <= 0 || visibleHours == value) return
        visibleHours = value
        invalidate()
    }

    fun setTopOffset(value: Int) {
        topOffset = value
    }

    /**
     * While focused, the stage's keys come to onKey.
     */
    fun setFocused(value: Boolean) {
        if (focused == value) return
        focused = value
        cursor.setHighlighted(value)
        val keys = requireStage().childEvents
        if (value) keys.connectFunction(keyHandler) else keys.disconnectFunction(keyHandler)
    }

    fun isFocused(): Boolean = focused

    /**
     * Open is the expanded bar: the hours from the shown hour on.
     */
    fun isOpen(): Boolean = isExpanded

    fun open() {
        isExpanded = true
        invalidate()
    }

    val isRtl: Boolean
        get() = LocaleManager.rtlLayout

    val dayStart: Long
        get() = TimeUtils.startOfDay(timeModel.localTime)

    /**
     * The first time shown: the start of the shown day, or the shown hour when expanded.
     */
    val windowStart: Long
        get() = if (isExpanded) timeModel.localTime - timeModel.localTime % HOUR_MS else dayStart

    val tomorrowStart: Long
        get() = dayStart + 24 * HOUR_MS

    /**
     * True when the shown window ends before the next day starts.
     */
    val isWindowBeforeEnd: Boolean
        get() = windowStart + visibleHours * HOUR_MS < tomorrowStart

    private val barWidth: Float
        get() = getWidth() - 2f * leftMargin

    /**
     * The time the bar's width spans: [visibleHours] when expanded, else the whole day.
     */
    private val windowMs: Long
        get() = (if (isExpanded) visibleHours else 24) * HOUR_MS

    fun timeToX(time: Long): Float {
        val w = barWidth
        if (w <= 0f) return leftMargin
        return leftMargin + (time - windowStart).toFloat() / windowMs * w
    }

    /**
     * The time at [x]; at or right of the bar's end, the window's last millisecond (the shown
     * day's late evening, not the next day's start).
     */
    fun xToTime(x: Float): Long {
        val w = barWidth
        if (w <= 0f) return windowStart
        val fraction = ((x - leftMargin) / w).coerceIn(0f, 1f)
        return windowStart + (fraction * windowMs).toLong().coerceAtMost(windowMs - 1)
    }

    /**
     * The same place counted from the other side, for right-to-left layout.
     */
    fun mirrorX(x: Float): Float = if (isRtl) getWidth() - x else x

    fun onKey(e: KeyEvent2) {
        if (e.getAction() != 0) return
        // Key codes 21 and 22 are left and right.
        val direction = when (e.getKeyCode()) {
            21 -> -1
            22 -> 1
            else -> return
        }
        val step = (if (isRtl) -direction else direction) * hourStep * HOUR_MS
        moveTo(timeModel.localTime + step)
        e.consumed = true
    }

    /**
     * A time before now makes timeModel live, as the moment controller makes the shown moment, so
     * the cursor stays at the shown time.
     */
    private fun moveTo(time: Long) {
        if (time < TimeUtils.getTimeWithOffset(timeModel.getTimeZone())) timeModel.setLive()
        else timeModel.setLocalTime(time)
    }

    override fun isMotionConsumed(e: InputEvent): Boolean {
        if (e.isStart()) {
            dragging = true
        }
        if (!dragging) return false
        var x = e.localX
        if (isRtl) x = getWidth() - x
        moveTo(xToTime(x))
        if (e.isEnd()) {
            dragging = false
        }
        return true
    }

    override fun onUpdate() {
        val w = getWidth()
        val h = getHeight()
        // The skin gives the bar one font (the time layer's); the temperature labels use it too.
        temperatureLayer.setLabelFactory(timeLayer.fontStyle)
        for (layer in arrayOf(weatherLayer, temperatureLayer, timeLayer)) {
            layer.setWidth(w)
            layer.validate()
        }
        // Rows from the top: the weather icons (their layer's own height), the temperatures under
        // them, and the hours (the skin's today bar height) at the bottom, where the cursor runs.
        temperatureLayer.setY(weatherLayer.getHeight())
        timeLayer.setY(h - timeLayer.getHeight())
        cursor.validate()
        // The cursor's pivot is its centre, so its x is the shown time's.
        cursor.setX(mirrorX(timeToX(timeModel.localTime)))
        cursor.setY(h - cursor.getHeight() - gap)
    }

    companion object {
        private const val HOUR_MS = 3600000L
    }
}
