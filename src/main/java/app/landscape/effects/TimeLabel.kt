/*
 * Shows a moment's time as separate text fields for hours, a colon and minutes, with optional
 * am/pm and date fields. On each stage add it subscribes to style, timer, moment and time-service
 * events, creates the fields on the first add, and starts a one-second timer. Each second tick
 * rewrites the text and reruns the colon logic: the colon shows on even seconds, hides on odd
 * ones, and spins through second 59, driven by a 16 ms frame timer. Text changes schedule
 * onUpdate, which lays the fields out around the colon and sizes the control to its content.
 */
package app.landscape.effects

import app.button.RsControl
import app.locale.DateNames
import app.locale.LocaleManager
import app.text.TextField
import app.text.TextFieldFactory
import app.time.DelayTimer
import app.time.Moment
import app.time.TimeFormat
import app.time.TimeFormatter
import app.time.TimeService
import app.time.TimeUtils
import runtime.Clock
import debug.DebugFlags
import kotlin.math.ceil
import kotlin.math.floor
import rs.core.event.ObjectEventListener
import device.DeviceInfo

class TimeLabel(private val moment: Moment) : RsControl() {

    /**
     * The fields are created only in the first doStageAdded, so updateText and the styling methods
     * must not run before then or the lateinit access throws; left holds hours, right minutes,
     * column the colon.
     */
    private lateinit var leftTxt: TextField
    private lateinit var rightTxt: TextField
    private lateinit var columnTxt: TextField
    private lateinit var ampmTxt: TextField
    private lateinit var dateTxt: TextField

    /**
     * When 0, the am/pm label width is taken into account when centering the time
     */
    private var layoutMode = 0

    /**
     * Clock time when the colon spin began; frameListener turns the time elapsed since then into
     * the colon's rotation.
     */
    private var secondStartTime = 0L

    private var labelStyleName = "TimeLabel"
    /**
     * Set on the first stage add, so later adds reuse the existing fields and only restyle them.
     */
    private var initialized = false

    private var showAmPm = true

    private var showDate = false

    private var altStyle = false

    /**
     * The formatter the label writes the time with; null keeps TimeService's formatter in force.
     */
    var timeFormatter: TimeFormatter? = null

    private val secondTimer = DelayTimer(1000)
    /**
     * Started only by updateColumn for second 59, and stopped again on the next updateColumn or on
     * stage removal.
     */
    private var frameTimer = DelayTimer(16)
    /**
     * When false, restartSecondTimer leaves the second timer stopped and the colon shown steadily.
     */
    private var active = true

    /**
     * Each tick refreshes the text and restarts the one-second timer, which reruns the colon logic
     * for the new second.
     */
    private val timerListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            updateText()
            restartSecondTimer()
        }
    }

    private val frameListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            // the colon makes a full turn per second
            val speed = 6.283185307179586
            val dt = (Clock.millis() - secondStartTime).toFloat()
            // For example, 250 ms after the spin started the angle is 0.25 * 2π ≈ 1.571 rad, a
            // quarter turn.
            val a = dt / 1000 * speed
            columnTxt.rotation = a.toFloat()
        }
    }

    /**
     * Text update is scheduled on the thread controller instead of running synchronously
     */
    private val settingsListener: () -> Unit = {
        threadController.remove {
            updateText()
        }
    }
    /**
     * Registered only when DebugFlags.clockEvents is set.
     */
    private val clockListener: () -> Unit = {
        threadController.remove {
            updateText()
        }
    }

    /**
     * A moment change can move the time by any amount, so the text, the colon state and the second
     * timer are all recomputed.
     */
    private val momentListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            updateText()
            restartSecondTimer()
        }
    }

    private val styleListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            applyStyle()
        }
    }

    /**
     * Turns on/off the second timer which updates the label.
     */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        // Before the control is staged only the flag is stored, and doStageAdded's
        // restartSecondTimer applies it.
        if (stage == null) return
        restartSecondTimer()
    }

    /**
     * Showing or hiding the date changes the digit and am/pm styles, so the styles are reset
     * before the text is rewritten.
     */
    fun setShowDate(value: Boolean) {
        if (showDate == value) return
        showDate = value
        if (stage == null) return
        updateTextColors()
        updateText()
    }

    fun setAltStyle(value: Boolean) {
        if (altStyle == value) return
        altStyle = value
        if (stage == null) return
        updateTextColors()
        updateText()
    }

    /**
     * The colon is first reset to visible, unrotated and not spinning, because the previous second
     * may have hidden or rotated it. Example: second 58 keeps it shown, 57 hides it, and 59 starts
     * the spin; when isStopped is true it always stays shown.
     */
    private fun updateColumn(second: Int, isStopped: Boolean) {
        val evenSecond = second % 2 == 0
        val isColonVisible = evenSecond || isStopped
        columnTxt.setVisible(true)
        columnTxt.rotation = 0f
        frameTimer.stop()
        if (!isColonVisible) {
            // on the last second of a minute the colon spins instead of hiding
            if (second == 59) {
                secondStartTime = Clock.millis()
                frameTimer.start()
            } else columnTxt.setVisible(false)
        }
    }

    /**
     * The date field keeps the small style it was created with; only the digit, colon and am/pm
     * styles change here.
     */
    private fun updateTextColors() {
        // Picks the same styles as doStageAdded, including the tablet huge style.
        val layout = requireStage().validator.requireLayout
        val largeStyle = layout.largeFontStyle
        var ampmStyle = layout.ampmFontStyle
        var numericStyle = largeStyle
        if (DeviceInfo.isTablet) numericStyle = layout.hugeFontStyle
        // Showing the date shrinks the digits, and am/pm then shares the medium style.
        if (showDate) {
            numericStyle = layout.mediumFontStyle
            ampmStyle = numericStyle
        }
        leftTxt.style = numericStyle
        columnTxt.style = numericStyle
        rightTxt.style = numericStyle
        ampmTxt.style = ampmStyle
    }

    /**
     * The current second is localMs % 60000 / 1000; for localMs 125400 that gives 5400 / 1000 = 5.
     * When the moment is not live, the debug flag is set or the label is inactive, the timer stays
     * stopped and the colon is shown steadily.
     */
    private fun restartSecondTimer() {
        secondTimer.stop()
        var canUpdate = this.moment.isLive
        if (DebugFlags.disableSecondTicks) canUpdate = false
        if (!active) canUpdate = false
        updateColumn((this.moment.localMs % (60 * 1000) / 1000).toInt(), !canUpdate)
        if (!canUpdate) return
        secondTimer.start()
    }

    private fun applyStyle() {
        var validator = requireStage().validator
        var color = validator.getIntProperty("color")
        // A color of -1 leaves the field tints unchanged.
        if (color != -1) {
            this.leftTxt.multColor = color
            this.columnTxt.multColor = color
            this.rightTxt.multColor = color
            ampmTxt.multColor = color
            if (dateTxt.isVisible()) dateTxt.multColor = color
        }
        var a = validator.getFloatProperty("alpha")
        if (!java.lang.Float.isNaN(a)) {
            // With the world disabled the alpha is halved, so 0.8 becomes 0.4; a NaN alpha leaves
            // alpha unchanged.
            if (!isWorldEnabled) a *= .5f
            this.leftTxt.alpha = a
            this.columnTxt.alpha = a
            this.rightTxt.alpha = a
            ampmTxt.alpha = a
            if (dateTxt.isVisible()) dateTxt.alpha = a
        }
    }

    override fun doInit() {
    }

    /**
     * Listeners are registered first, then the fields are created or restyled, and only then do
     * restartSecondTimer and updateText run, since both need the fields.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val validator = requireStage().validator
        validator.changeEvent.add(styleListener)
        this.frameTimer.tickEvent.add(frameListener)
        this.secondTimer.tickEvent.add(timerListener)
        moment.changeEvent.add(momentListener)
        TimeService.changeEvent.add(settingsListener)
        if (DebugFlags.clockEvents) {
            TimeUtils.timeChanged.add(clockListener)
        }
        if (!this.initialized) {
            this.initialized = true
            val layout = validator.requireLayout
            val largeStyle = layout.largeFontStyle
            var numericStyle = largeStyle
            if (DeviceInfo.isTablet) numericStyle = layout.hugeFontStyle
            var ampmStyle = layout.ampmFontStyle
            if (this.showDate) {
                numericStyle = layout.mediumFontStyle
                ampmStyle = numericStyle
            }
            val factory = TextFieldFactory.instance
            this.leftTxt = factory.createTextFieldWithDefaultManager(numericStyle)
            addChild(this.leftTxt)
            this.columnTxt = factory.createTextFieldWithDefaultManager(numericStyle)
            addChild(this.columnTxt)
            // The colon text is set only once; only its visibility and rotation change afterwards.
            this.columnTxt.text = ":"
            this.rightTxt = factory.createTextFieldWithDefaultManager(numericStyle)
            addChild(this.rightTxt)
            this.ampmTxt = factory.createTextFieldWithDefaultManager(ampmStyle)
            addChild(this.ampmTxt)
            this.dateTxt = factory.createTextFieldWithDefaultManager(layout.smallFontStyle)
            addChild(this.dateTxt)
        } else {
            updateTextColors()
        }
        restartSecondTimer()
        updateText()
    }

    override fun doStageRemoved() {
        // The validator is read before super.doStageRemoved while the stage is still present, and
        // clockListener is removed under the same DebugFlags.clockEvents check used when adding
        // it, keeping the two paired.
        val validator = requireStage().validator
        validator.changeEvent.remove(styleListener)
        this.secondTimer.stop()
        this.frameTimer.stop()
        this.frameTimer.tickEvent.remove(frameListener)
        this.secondTimer.tickEvent.remove(timerListener)
        moment.changeEvent.remove(momentListener)
        TimeService.changeEvent.remove(settingsListener)
        if (DebugFlags.clockEvents) {
            TimeUtils.timeChanged.remove(clockListener)
        }
        super.doStageRemoved()
    }

    override fun getStyleName(): String? {
        return labelStyleName
    }

    fun updateText() {
        // A formatter set on the label wins; otherwise TimeService's formatter is used.
        val formatter = timeFormatter ?: TimeService.formatter
        val time = moment.localTime

        val h = formatter.formatHours(time)
        this.leftTxt.text = h

        // minute
        val inTotalMinutes = (time / (60 * 1000)).toInt()
        val minute = inTotalMinutes % 60
        this.rightTxt.text = TimeFormat.padTwoDigits(minute)
        var hasAmPm = false
        if (this.showAmPm) {
            var ampm = formatter.formatAmPm(time)
            hasAmPm = "" != ampm
            if (hasAmPm) {
                ampm = ampm.lowercase()
                this.ampmTxt.text = ampm
            }
        }
        // Hidden when showAmPm is off or when the formatter returns no am/pm text.
        this.ampmTxt.setVisible(hasAmPm)
        if (this.showDate) {
            val language = LocaleManager.toLanguageCode(LocaleManager.localeName)
            val day = TimeUtils.getDayOfMonth(time).toString() + ""
            val month = TimeUtils.getMonth(time)
            // The month is used directly as an index, while the weekday has 1 subtracted, so a
            // weekday of 1 selects the first two-letter name.
            val monthName = DateNames.getShortMonthNames()[month]
            val weekdayName = DateNames.getTwoLetterDayNames()[(TimeUtils.getDayOfWeek(time) - 1)]
            val dateString = TimeFormat.formatDayMonthDate(weekdayName, monthName, day, language)
            this.dateTxt.text = dateString
        }
        dateTxt.setVisible(showDate)
        // Style is reapplied because the date field may have just become visible, and applyStyle
        // skips hidden fields; scheduleUpdate queues the layout in onUpdate.
        applyStyle()
        scheduleUpdate()
        validate()
    }

    override fun onUpdate() {
        if (stage == null){
            return
        }
        // The content height is the hours field's height, plus the date field's height when the
        // date is shown; an explicit height overrides it for centering.
        var h = (leftTxt.height + 0).toInt()
        if (showDate) {
            h += dateTxt.height.toInt()
        }
        val layoutHeight = if (!explicitHeight.isNaN()) explicitHeight.toInt() else h
        var ampmTxtWidth = 0f
        if (ampmTxt.isVisible() && layoutMode == 0) {
            ampmTxtWidth = ampmTxt.width
        }

        // gaps scale with the colon height
        val scale = columnTxt.height / 51f
        val colonGapWidth = 6f * scale
        val colonWidth = columnTxt.width + 5 * scale
        val amPmExtraGapWidth = 0f * scale
        // The pivot sits at the colon's horizontal middle and slightly below its vertical middle,
        // so the spin turns it about its centre.
        columnTxt.pivotX = floor((columnTxt.width / 2).toDouble()).toFloat()
        val halfColonHeight = columnTxt.height / 2
        columnTxt.pivotY = floor((4f * scale + halfColonHeight).toDouble()).toFloat()
        // X is the colon's centre; with layoutMode 0 and am/pm shown, its width plus a gap is
        // taken off first, so the whole group is centred. Example: width 300, am/pm 40, gap 6
        // gives X = 127.
        val X = (if (layoutMode == 0) actualWidth - ampmTxtWidth - colonGapWidth else actualWidth) / 2
        val halfHeight = h / 2
        val Y = layoutHeight / 2f - halfHeight
        val textY = Y + leftTxt.height / 2
        columnTxt.x = floor(X.toDouble()).toFloat()
        columnTxt.y = floor(textY.toDouble()).toFloat()
        // Hours end half a colon slot left of X and minutes start half a slot right of it.
        leftTxt.x = floor((X - leftTxt.width - colonWidth / 2 - amPmExtraGapWidth).toDouble()).toFloat()
        leftTxt.y = floor(textY.toDouble()).toFloat()
        leftTxt.pivotY = floor(halfColonHeight.toDouble()).toFloat()
        rightTxt.x = floor((X + colonWidth / 2 + amPmExtraGapWidth).toDouble()).toFloat()
        rightTxt.y = floor(textY.toDouble()).toFloat()
        rightTxt.pivotY = floor(halfColonHeight.toDouble()).toFloat()
        ampmTxt.x = floor((rightTxt.x + rightTxt.width + colonGapWidth).toDouble()).toFloat()
        // The am/pm field follows the minutes after a gap, with its bottom 4.5 * scale above the
        // minutes' y plus half their height.
        ampmTxt.y = ceil((rightTxt.y + rightTxt.height / 2 - scale * 4.5f - ampmTxt.height).toDouble()).toFloat()
        if (showDate) {
            // The date is centred horizontally, with its bottom on the bottom of the vertically
            // centred block.
            dateTxt.x = width / 2 - dateTxt.width / 2
            dateTxt.y = (layoutHeight / 2 + halfHeight).toFloat() - dateTxt.height
        }
        if (explicitHeight.isNaN()) {
            // Without an explicit height the control takes the content height h and keeps its
            // current width.
            applySize(actualWidth, h.toFloat(), false)
        }
        applyStyle()
    }
}
