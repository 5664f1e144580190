/*
 * Draws the time bar's hour labels, a "now" marker and an optional focus stripe behind the bar.
 * onUpdate drives everything: on layout or render invalidation it rebuilds the labels from a pool
 * of TextFields named "txt_<index>" in labelLayer, resetting the pool index on each pass and
 * hiding leftover labels afterwards. When the bar is expanded, labels are placed after the current
 * time and past the next midnight; otherwise hour labels are spread evenly over the day. Redraws
 * are triggered by location changes, by day changes from DayChangeMonitor, by a 60-second timer,
 * and by the debug time-change signal. UI theme changes recolor the stripe. All init registrations
 * are undone in doDispose, while the UI change listener follows stage add and remove.
 */
package chart.temperature

import app.button.RsControl
import debug.DebugFlags
import device.DeviceInfo
import app.locale.LocaleManager
import app.location2.RefreshFlags
import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import app.time.DayChangeMonitor
import app.time.DelayTimer
import app.time.TimeService
import app.time.TimeUtils
import app.time2.NameHashes.NameHasher
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SizedDisplayObject

class TimeLayer(private val timeBar: TimeBar) : RsControl() {
    /**
     * Watches the time model for day changes, and its changed event invalidates the layout.
     */
    private val timeRange: DayChangeMonitor
    lateinit var fontStyle: FontStyle
    /**
     * Set by the timer tick so the next update moves the now marker even when the layout is not
     * invalid.
     */
    private var needsRefresh = false
    private var stripe: SizedDisplayObject? = null
    /**
     * Index of the next pooled label in labelLayer. It is reset to 0 on each layout pass, so after
     * a pass it equals the number of labels used.
     */
    private var labelIndex = 0
    /**
     * Reset to 0 but never incremented in this class, so every child of minorLabelLayer is hidden
     * on each layout pass.
     */
    private var secondaryLabelIndex = 0
    /**
     * 1 for left-to-right and -1 for right-to-left. Labels are shifted by direction times half
     * their width before mirrorX, so they stay centered on their time.
     */
    private var direction = 1
    private val locationListener: ObjectEventListener<DeltaEvent>
    private val refreshTimer: DelayTimer
    private val nowMarker: ColorBox
    private val minorLabelLayer: DisplayObjectContainer
    val labelLayer: DisplayObjectContainer
    private val stageListener: ObjectEventListener<Any?>
    private val scheduleCallback: () -> Unit
    private val stageSizeListener: ObjectEventListener<DelayTimer>
    private val layoutListener: ObjectEventListener<Any?>
    val layoutScale: Float
        get() = requireStage().getUiManager().densityScale

    private fun layoutLabels() {
        timeBar.timeModel
        val isExpanded = timeBar.isExpanded
        this.labelIndex = 0
        this.secondaryLabelIndex = 0
        if (isExpanded) {
            layoutCompactLabels()
            layoutDayLabels()
        } else {
            layoutHourLabels()
        }
        // Hides every pooled label at or beyond the index reached in this pass, so labels from an
        // earlier, longer pass do not linger.
        hideUnusedLabels()
    }

    private fun hideUnusedLabels() {
        var i1 = labelIndex
        val size: Int = labelLayer.getChildren().size
        while (i1 < size) {
            val child = labelLayer.getChildAt(i1)
            if (child.isVisible()) {
                child.setVisible(false)
            }
            i1++
        }
        var i2 = secondaryLabelIndex
        val size2: Int = minorLabelLayer.getChildren().size
        while (i2 < size2) {
            val child2 = minorLabelLayer.getChildAt(i2)
            if (child2.isVisible()) {
                child2.setVisible(false)
            }
            i2++
        }
    }

    private fun getLabelSpacing(): Float {
        val scale = layoutScale
        val f2 = 12f * scale
        // Phones use 12 * scale and other devices 100 * scale; at scale 2 that gives 24 or 200
        // pixels.
        return if (DeviceInfo.isPhone()) f2 else 100f * scale
    }

    private fun layoutHourLabels() {
        val formatter = TimeService.getTimeFormat()
        val timeBar = timeBar
        val timeModel = timeBar.timeModel
        var start = timeModel.getDayStart()
        val delta = 3600000L
        // Five labels are used on phones or in portrait, otherwise nine. Integer division gives
        // hours 0, 6, 12, 18, 24 for five, or every 3 hours from 0 to 24 for nine.
        val count = if (DeviceInfo.isPhone() || !requireStage().isLandscape()) 5 else 9

        var i = 0
        while (i < count) {
            var time = (start + (i * 24) / (count - 1) * delta)
            var formatted = formatter.format(time)
            if (i == count - 1) {
                // The last label is moved back one second so it maps to the end of the current day
                // rather than the next day; in 24-hour format its text becomes "24:00".
                time = time - 1000
                if (formatter.is24Hour()) {
                    formatted = "24:00"
                }
            }

            var barX = timeBar.timeToX(time)
            val label = obtainLabel()
            label.setText(formatted)
            label.setX(timeBar.mirrorX(barX - direction * label.getWidth() / 2f))
            label.setY(0f)
            i++
        }
    }

    private fun layoutCompactLabels() {
        val timeBar = timeBar
        val scale = layoutScale
        // The stripe extends 40 * scale past the left margin on each side and runs almost the full
        // height of the layer.
        val inOffset = 40f * scale

        stripe?.let { stripe ->
            stripe.setX(timeBar.leftMargin - inOffset)
            stripe.setY(0f)
            stripe.setSize(
                width - timeBar.leftMargin * 2f + 2f * inOffset,
                height - scale * 0.5f
            )
        }

        // A 5-hour step is tried first. If fewer than four labels fit, they are hidden and a
        // 3-hour step is used; their pool slots stay taken but invisible.
        var labels: MutableList<TextField> = collectLabelsWithStep(5)

        if (labels.size < 4) {
            hideLabels(labels)
            labels = collectLabelsWithStep(3)
        }

        // Two or more labels are kept as they are. With one or none, they are hidden and the layer
        // falls back to walking back from 22:00 in 3-hour steps.
        if (labels.size > 1) {
            return
        }

        hideLabels(labels)

        collectVisibleLabels(22, 3)
    }

    private fun layoutDayLabels() {
        val scale = layoutScale
        val formatter = TimeService.getTimeFormat()
        val timeBar = timeBar
        val firstTime = TimeUtils.getTimeWithOffset(timeBar.timeModel.getTimeZone())
        val firstHour = TimeUtils.getRealHourOfDay(firstTime)
        val dayStart = TimeUtils.getDayStart(firstTime)
        val threshold = 30f * scale

        // Next-day labels are drawn only when the visible window reaches midnight. With
        // visibleHours 8, hour 15 returns here and hour 16 goes on.
        if (firstHour < 24 - timeBar.visibleHours) {
            return
        }

        val dayMillis = dayStart + 24L * 3600000L
        // The midnight label starts 2 * scale to the right of the midnight position.
        val dayLabelX = timeBar.timeToX(dayMillis) + 2f * scale
        val label = obtainLabel()
        label.setText(formatter.format(dayMillis))
        label.setX(timeBar.mirrorX(dayLabelX))

        if (timeBar.isRtl) {
            // In right-to-left layout the label is moved left by its own width, so it ends at the
            // mirrored midnight position.
            label.setX(label.getX() - label.getWidth())
        }

        var nextSafeX = dayLabelX + threshold + getLabelSpacing()
        val maxWidth = width

        var i = 0
        while (i < 24) {
            val time = dayMillis + i * 3600000L
            val x = timeBar.timeToX(time)

            if (x > maxWidth) {
                break
            }

            // A label is placed only if it clears the previous one. At scale 1 off a phone, the
            // threshold is 30 and the spacing 100. After a label at x = 200, nextSafeX is 330, so
            // a label at x = 350 passes (350 - 15 = 335 > 330).
            if (x - threshold / 2f > nextSafeX) {
                val hourLabel = obtainLabel()
                hourLabel.setText(formatter.format(time))
                hourLabel.setX(timeBar.mirrorX(x - direction * hourLabel.getWidth() / 2f))
                hourLabel.setY(0f)
                nextSafeX = x + threshold + getLabelSpacing()
            }
            i++
        }
    }

    /**
     * Starts at the current hour rounded down to the step and increments before use, so the first
     * label is the next multiple. For hour 14 and step 5, the labels are 15, 20 and 25. Hours past
     * 24 lie beyond maxX and are recycled.
     */
    private fun collectLabelsWithStep(step: Int): MutableList<TextField> {
        val timeBar = timeBar
        val scale = layoutScale
        val formatter = TimeService.getTimeFormat()
        val firstTime = TimeUtils.getTimeWithOffset(timeBar.timeModel.getTimeZone())
        val startOfDay = TimeUtils.getDayStart(firstTime)
        val inOffset = 40f * scale

        stripe?.let { stripe ->
            stripe.setX(timeBar.leftMargin - inOffset)
            stripe.setY(0f)
            stripe.setSize(
                width - timeBar.leftMargin * 2f + 2f * inOffset,
                height - 0.5f * scale
            )
        }

        // minX keeps labels clear of the cursor by half its width minus 8 * scale to the right of
        // now; maxX is the next midnight.
        val minX = timeBar.timeToX(firstTime) + (timeBar.cursor.getWidth() - 8 * scale) / 2f
        val maxX = timeBar.timeToX(startOfDay + 24L * 3600000L)
        val result = mutableListOf<TextField>()
        var hour = (TimeUtils.getHour(firstTime) / step) * step

        while (hour < 25) {
            hour += step
            val time = startOfDay + hour * 3600000L
            val label = obtainLabel()
            label.setText(formatter.format(time))
            label.setAlpha(1f)
            val labelX = timeBar.timeToX(time)
            label.setX(timeBar.mirrorX(labelX - direction * label.getWidth() / 2f))
            label.setY(0f)
            // A label is kept only if its left edge is past minX and its right edge plus the label
            // spacing is still before midnight.
            val visible = labelX + label.getWidth() / 2f + getLabelSpacing() < maxX &&
                    labelX - label.getWidth() / 2f > minX
            label.setVisible(visible)
            if (visible) {
                result.add(label)
            } else {
                // Gives back the slot just taken, so the next obtainLabel reuses it.
                recycleLabel()
            }
        }

        return result
    }

    // Walks back from startHour, dropping labels that would overlap the one placed to their right.
    private fun collectVisibleLabels(startHour: Int, step: Int): MutableList<TextField> {
        val scale = layoutScale
        val formatter = TimeService.getTimeFormat()
        val timeBar = timeBar
        val firstTime = TimeUtils.getTimeWithOffset(timeBar.timeModel.getTimeZone())
        val startOfDay = TimeUtils.getDayStart(firstTime)
        val minX = timeBar.timeToX(firstTime) + (timeBar.cursor.getWidth() - 8 * scale) / 2f
        val maxX = timeBar.timeToX(startOfDay + 24L * 3600000L)
        // Each placed label's left edge becomes the right bound for the next, earlier label.
        var currentMax = maxX
        val result = mutableListOf<TextField>()
        var hour = startHour

        while (hour > 0) {
            val time = startOfDay + hour * 3600000L
            val label = obtainLabel()
            label.setAlpha(1f)
            label.setText(formatter.format(time))
            val barX = timeBar.timeToX(time)

            val leftOverflow = barX - label.getWidth() / 2f < minX
            val rightOverflow = label.getWidth() / 2f + barX > currentMax
            label.setVisible(!rightOverflow && !leftOverflow)

            // A left overflow ends the walk, because earlier hours lie further left; that label
            // keeps its slot but stays hidden. A right overflow tries one hour earlier instead of
            // a full step.
            when {
                leftOverflow -> break
                rightOverflow -> {
                    hour--
                    recycleLabel()
                }
                else -> {
                    currentMax = barX - label.getWidth() / 2f
                    label.setX(timeBar.mirrorX(barX - direction * label.getWidth() / 2f))
                    label.setY(0f)
                    if (label.isVisible()) {
                        result.add(label)
                    }
                    hour -= step
                }
            }
        }

        return result
    }

    private fun hideLabels(labels: MutableList<TextField>) {
        for (label in labels) {
            label.setVisible(false)
        }
    }

    private fun recycleLabel() {
        // Only valid right after obtainLabel. The cast fails if no label with the previous index
        // exists.
        labelIndex--
        val name = "txt_$labelIndex"
        val label = labelLayer.getChildren().find { it.nameHash == NameHasher.hash(name) }
        (label as TextField).setVisible(false)
    }

    // Reuses the pooled label with the current index, or creates it.
    private fun obtainLabel(): TextField {
        // Labels are looked up by name hash, so the pool order does not depend on child order
        // within labelLayer.
        val name = "txt_$labelIndex"
        var label = labelLayer.getChildren().find { it.nameHash == NameHasher.hash(name) } as TextField?
        if (label == null) {
            label = TextFieldFactory.instance.createTextFieldWithDefaultManager(fontStyle)
            label.setName(name)
            labelLayer.addChild(label)
        }
        // Every obtained label starts visible at alpha 0.8; callers that want full opacity set
        // alpha 1 afterwards.
        label.setAlpha(0.8f)
        label.setVisible(true)
        labelIndex++
        return label
    }

    private fun updateFocusColor() {
        val props = requireStage().getUiManager()
        val someValue: Int
        val alpha: Float
        // When focused, the stripe takes the theme's focus color at full alpha. Otherwise it
        // becomes fully transparent.
        if (timeBar.isFocused()) {
            someValue = props.getIntProperty("focusColor")
            alpha = 1f
        } else {
            someValue = 0xFFFFFF
            alpha = 0f
        }
        // Requires setStripe to have been called, otherwise it throws. onUpdate checks for the
        // stripe, but the theme-change path calls this directly.
        val stripe = stripe ?: throw IllegalStateException("Required value was null.")
        stripe.setColor(someValue)
        stripe.setAlpha(alpha)
    }

    private fun updateNowMarker() {
        val timeModel = timeBar.timeModel
        // Notifies the time model's listeners each time the marker is updated.
        timeModel.notifyChanged()
        val timeStamp = timeModel.getTimeZone()
        val timeWithOffset = TimeUtils.getTimeWithOffset(timeStamp)
        // The marker is shown only when the bar is expanded and the model is either not live or
        // the world is not enabled.
        val showMarker = timeBar.isExpanded && (!timeModel.isLive() || timeBar.isWorldEnabled == false)

        nowMarker.setVisible(showMarker)
        if (showMarker) {
            val stage = requireStage()
            val props = stage.getUiManager()
            val markerColor = props.getIntProperty("minorColor")
            val markerAlpha = props.getFloatProperty("alpha")
            nowMarker.setColor(markerColor)
            nowMarker.setAlpha(markerAlpha)

            val cursorX = timeBar.timeToX(timeWithOffset)
            nowMarker.setWidth(6 * layoutScale)
            nowMarker.setX(timeBar.mirrorX(cursorX - direction * nowMarker.getWidth() / 2f))
            nowMarker.setY(0f)
            // Requires a stripe whenever the marker is shown, because the marker height is the
            // stripe height minus 1 * scale.
            nowMarker.setHeight((stripe ?: throw IllegalStateException("Required value was null.")).getHeight() - 1f * layoutScale)
        }
    }

    private fun updateTimer() {
        // Called only from init, so the refresh timer runs when the model is live at construction.
        if (timeBar.timeModel.isLive()) {
            refreshTimer.start()
            return
        }
        refreshTimer.stop()
    }

    private fun onTimeChanged(m: TimeLayer) {
        m.updateFocusColor()
    }

    override fun doDispose() {
        // Undoes each registration made in init, including the debug callback under the same flag.
        timeBar.location.changes.remove(locationListener)
        timeRange.changed.remove(layoutListener)
        timeRange.dispose()
        if (DebugFlags.enabled) {
            TimeService.getChangeSignal().removeCallback(scheduleCallback)
        }
        refreshTimer.tickEvent.remove(stageSizeListener)
        refreshTimer.stop()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().getUiManager().changeEvent.add(stageListener)
    }

    override fun doStageRemoved() {
        // The listener is removed before super so that requireStage still returns the stage.
        requireStage().getUiManager().changeEvent.remove(stageListener)
        super.doStageRemoved()
    }

    fun markDirty3() {
        // Marks the marker for refresh and schedules an update without invalidating the label
        // layout.
        this.needsRefresh = true
        scheduleUpdate()
    }

    override fun onUpdate() {
        // Recomputed on each update so that a locale change takes effect on the next pass.
        direction = if (LocaleManager.isRtl) -1 else 1
        // Labels are rebuilt only on layout or render invalidation. The marker is also refreshed
        // when needsRefresh is set.
        if (layoutDirty || renderDirty) {
            layoutLabels()
        }
        if (layoutDirty || renderDirty || needsRefresh) {
            needsRefresh = false
            updateNowMarker()
        }
        // Without a stripe the focus color is skipped.
        stripe ?: return
        updateFocusColor()
    }

    fun setStripe(s: SizedDisplayObject) {
        // The stripe can be set only once; a second call logs a severe message and is ignored.
        if (this.stripe != null) {
            severe("stripe already set")
            return
        }
        // Inserted at index 0 so it is drawn beneath the marker and the labels.
        addChildAt(s, 0)
        this.stripe = s
        invalidate()
    }

    private fun postInvalidate(m: TimeLayer) {
        // Invalidation is posted through the control's thread controller instead of being called
        // directly from the signal callback.
        m.getThreadController().post { refreshLayout(m) }
    }

    private fun refreshLayout(m: TimeLayer) {
        m.invalidate()
    }

    init {
        locationListener = ObjectEventListener<DeltaEvent> { event ->
            val delta = event.delta as RefreshFlags

            // Only a change that marks all fields as changed invalidates the layer.
            if (delta.allChanged) {
                invalidate()
            }
        }
        scheduleCallback = { postInvalidate(this) }
        // Each timer tick refreshes the now marker through markDirty3.
        stageSizeListener = ObjectEventListener<DelayTimer> { markDirty3() }
        layoutListener = ObjectEventListener<Any?> { invalidate() }
    }

    /**
     * Runs after the init above, so the listeners it registers already exist. Children are added
     * in order marker, labels, then minor labels, so labels are drawn over the marker.
     */
    init {
        setName("timeLayer")
        nowMarker = ColorBox()
        addChild(nowMarker)
        labelLayer = DisplayObjectContainer()
        addChild(labelLayer)
        minorLabelLayer = DisplayObjectContainer()
        addChild(minorLabelLayer)
        timeBar.location.changes.add(locationListener)
        timeRange = DayChangeMonitor(timeBar.timeModel)
        timeRange.changed.add(layoutListener)
        if (DebugFlags.enabled) {
            TimeService.getChangeSignal().addCallback(scheduleCallback)
        }
        refreshTimer = DelayTimer(60000L)
        refreshTimer.tickEvent.add(stageSizeListener)
        updateTimer()
        // Starts the layer with a pending marker refresh.
        markDirty3()
        // Assigned last. It is used only once the layer reaches the stage.
        stageListener = ObjectEventListener<Any?> { onTimeChanged(this) }
    }
}
