/*
 * Draws a row of temperature text labels across the time bar and rebuilds them on each update.
 * onUpdate picks a time window. layoutLabels pins that window's min and max temperatures from the
 * season model, then fills the gaps around them with forecast values interpolated at evenly spaced
 * x positions. placeLabels turns the ordered list into reused TextField children, pushing each
 * label past the previous one and, when the bar is expanded, around the day boundary. Location,
 * unit and locale events registered while on stage trigger invalidation, and labelCounter ties
 * each slot to a child named by its index.
 */
package chart.temperature

import app.button.RsControl
import app.core.UnitSystemManager
import app.locale.LocaleManager
import device.DeviceInfo
import app.weather2.WeatherPeriod
import app.time2.NameHashes
import ek.MeasureData
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.print
import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import runtime.Clock
import debug.DebugFlags
import app.weather.MinMaxTracker
import app.location2.RefreshFlags
import kotlin.math.abs
import kotlin.math.floor

/**
 * Shows temperature labels over the [TimeBar].
 */
class TemperatureLayer(private val timeBar: TimeBar) : RsControl() {

    /**
     * Style for new TextFields. It must be set through setLabelFactory before the first label is
     * created, or the checkNotNull in findOrCreateLabel throws.
     */
    private var labelFactory: FontStyle? = null
    /**
     * Next label slot index. It is reset to zero on each update, so children named txt_0, txt_1
     * and so on are reused rather than recreated.
     */
    private var labelCounter = 0
    private var labelColor = 0xffffff
    private var direction = 1
    private val measureData = MeasureData()

    private val locationListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val flags = value.delta as RefreshFlags
            // Only full refreshes, weather changes or info changes cause a redraw; other deltas
            // are ignored.
            if (flags.allChanged || flags.weatherChanged != null || flags.infoChanged) invalidate()
        }
    }

    private val unitsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.cancel { invalidate() }
        }
    }

    private val refreshHandler: () -> Unit = {
        threadController.remove { invalidate() }
    }

    init {
        name = "temperatureLayer"
    }

    /**
     * Builds range of the min/max temp for the given time interval.
     */
    private fun buildRange(start: Long, end: Long): MinMaxTracker? {
        val momentModel = timeBar.momentModel
        val rTimeZone = timeBar.timeModel.getTimeZone()
        // Returns null for an empty or inverted interval. Otherwise it ensures the season model
        // state before searching, and applies convertValues with the bar's time zone to the result
        // before returning it.
        val timeRange = if (start < end) {
            momentModel.seasonModel.ensureState()
            val x = momentModel.seasonModel.findTemperatureRange(start, end)
            x?.convertValues(rTimeZone)
            x
        } else null
        return timeRange
    }

    private fun getLabelSpacing(): Float {
        // Minimum horizontal gap between labels, scaled by the UI scale: at scale 2 it is 115 on
        // multi-touch devices and 180 otherwise.
        return if (DeviceInfo.multiTouchSupported()) getUiScale() * 57.5f else getUiScale() * 90
    }

    private fun hideLabels() {
        // Assumes every child is a TextField. All labels are hidden here, and only those placed
        // again in placeLabels become visible.
        for (i in 0 until children.size) (getChildAt(i) as TextField).isVisible = false
    }

    /**
     * Creates labels alongside the chart and places them next to each other,
     * returns x position of the right most label.
     */
    private fun layoutLabels(start: Long, end: Long): Float {
        requireStage().getUiManager().scale

        // getTimeZone is treated as hours, so 2.5 gives an offset of 9,000,000 ms; it is
        // subtracted so that lookups use the model's unshifted times.
        val timeZoneOffset = (timeBar.timeModel.getTimeZone() * 3600000L).toLong()
        val rangeStart = start - timeZoneOffset

        val tt = buildRange(rangeStart, end - timeZoneOffset)
        val labels = ArrayList<TemperatureLabel>()
        val originStartX = timeBar.timeToX(start)
        val originEndX = timeBar.timeToX(end)
        if (tt != null) {
            val a = checkNotNull(tt.min)
            val b = checkNotNull(tt.max)
            val minTime = a.time
            val maxTime = b.time
            // The minimum is always pinned. The maximum is added only when its value differs and
            // it lies more than one label spacing away. The two are swapped when the maximum comes
            // first, so the list stays in time order.
            var labelA = TemperatureLabel(this, a.number, timeBar.timeToX(minTime)).apply { setPinned(true) }
            var labelB: TemperatureLabel?
            if (b.number != a.number) {
                val xB = timeBar.timeToX(maxTime)
                if (abs(xB - labelA.x) > getLabelSpacing()) {
                    val pinnedB = TemperatureLabel(this, b.number, xB).apply { setPinned(true) }
                    if (maxTime < minTime) {
                        labelB = labelA
                        labelA = pinnedB
                    } else {
                        labelB = pinnedB
                    }
                } else {
                    labelB = null
                }
            } else {
                labelB = null
            }

            labels.add(labelA)
            if (labelB != null) labels.add(labelB)
        }

        // Labels added to the tt are min and max, for the time range. Let's add some details to the labels.

        val data = measureData
        val temps = timeBar.location.weather.forecast
        // Each pass fills the segment from plausibleLabelStartX up to half a spacing before the
        // next pinned label. labelIndex tracks the insertion point just before that pinned label.
        var plausibleLabelStartX = originStartX
        var startX = 0f
        var labelIndex = 0
        val pinnedCount = labels.size
        // The last pass fills the gap between the last pinned label and the end of the range.
        for (i in 0..pinnedCount) {
            if (plausibleLabelStartX > startX) startX = plausibleLabelStartX
            val endX: Float
            if (i == pinnedCount) {
                endX = originEndX
            } else {
                val labelX = labels[labelIndex].x
                endX = labelX - getLabelSpacing() / 2
                plausibleLabelStartX = labelX + getLabelSpacing() / 2
            }

            // If the segment is inverted or overlapped, the pass steps past the pinned label
            // without adding any labels.
            if (endX < startX) {
                labelIndex++
                continue
            }

            // For example, a 300-wide segment with spacing 115 gets floor(2.6) = 2 labels, centred
            // at startX+75 and startX+225.
            val numberOfLabelsToAdd = floor((endX - startX) / getLabelSpacing()).toInt()
            for (j in 0 until numberOfLabelsToAdd) {
                // Find a temperature for the label x position.
                val labelX = startX + ((j + 0.5f) / numberOfLabelsToAdd) * (endX - startX)
                var labelTime = timeBar.xToTime(labelX)
                // Clamping keeps the lookup time within the range even when the last label's x
                // maps past its end.
                if (labelTime > end) labelTime = end

                // Adjust to get timezon'd temperature.
                labelTime -= timeZoneOffset

                val id = temps.getForecastIndex(labelTime)
                // A time outside the forecast produces no label for that slot.
                if (id == -1) continue
                val interval = temps.getIntervals()[id] as WeatherPeriod

                val value: Float
                data.copyFrom(interval.getData().temperature)
                val next = interval.next
                if (next != null) {
                    // Fraction of the way through the interval. For example, 1 h into a 3 h period
                    // gives f = 1/3, and add blends the next period's temperature into the copied
                    // data with that weight.
                    val f = (labelTime - interval.getStart()).toFloat() / (interval.getEnd() - interval.getStart())
                    data.add(next.getData().temperature, f)
                    value = data.getValue()
                } else {
                    value = interval.getData().temperature.getValue()
                }
                // Inserted before the pinned label so the list remains ordered by x.
                labels.add(labelIndex, TemperatureLabel(this, value, labelX))
                labelIndex++
            }
            labelIndex++
        }

        return placeLabels(originStartX, labels)
    }

    private fun placeLabels(left: Float, labels: ArrayList<TemperatureLabel>): Float {
        var lastPlacedLabelEndX = left
        val numberOfLabels = labels.size
        val margin = 8 * getUiScale()
        val interval = 16 * getUiScale()
        val dayStart = timeBar.timeModel.getDayStart()
        val dayEndX: Float
        if (timeBar.isExpanded) {
            val dayEnd = dayStart + 86400000L
            dayEndX = timeBar.timeToX(dayEnd)
        } else {
            // NaN switches off the day boundary avoidance below for the collapsed view.
            dayEndX = Float.NaN
        }
        for (i in 0 until numberOfLabels) {
            val labelInfo = labels[i]
            val id = "txt_${labelCounter}"
            labelCounter++
            val tf = findOrCreateLabel(id)
            val temperature = labelInfo.temperature
            // A NaN temperature still consumes a slot index, so later slot names stay stable.
            if (temperature.isNaN()) {
                tf.isVisible = false
                continue
            }

            var label = UnitSystemManager.formatAspectWithUnit("temperature", temperature, false)
            if (!UnitSystemManager.currentSystem().isDegreeSignHidden()) {
                label += "°"
            }

            tf.setText(label)
            tf.isVisible = true
            tf.setMultColor(getColor())

            // The label is centred on its target x, but never starts before the previous label's
            // end plus the gap.
            var x = labelInfo.x - tf.width / 2

            if (x < lastPlacedLabelEndX) {
                x = lastPlacedLabelEndX
            }

            val moonMargin = margin
            // Keeps labels out of a band one margin wide on each side of the day end. For example,
            // with margin 8, dayEndX 500, width 40 and x 470, the end at 510 passes 492 and the
            // centre is 490, so x moves to 452. A centre at or after 500 would move x to 508.
            if (!dayEndX.isNaN()) {
                val moonStart = dayEndX + moonMargin
                if (x < moonStart) {
                    val labelEnd = x + tf.width
                    if (labelEnd > dayEndX - moonMargin) {
                        val labelCenter = x + tf.width / 2
                        x = if (labelCenter < dayEndX) {
                            dayEndX - tf.width - moonMargin
                        } else {
                            moonStart
                        }
                    }
                }
            }

            if (tf.isVisible) {
                // Layout is computed left to right and mirrorX maps it to the screen. In RTL the
                // label is shifted by its width so that its mirrored span matches.
                tf.x = timeBar.mirrorX(x)
                if (timeBar.isRtl) {
                    tf.x = tf.x - tf.width
                }
            }
            // The next label must start at least 16 scaled units after this one ends.
            lastPlacedLabelEndX = x + tf.width + interval
        }
        return lastPlacedLabelEndX
    }

    /**
     * Finds a [TextField] with the given [name] in the [children],
     * if one is not found, creates one.
     */
    private fun findOrCreateLabel(name: String): TextField {
        val nameHash = NameHashes.hash(name)
        // Looks up the child by name hash; on a miss, a new field is created from labelFactory and
        // added as a child.
        var result = children.firstOrNull { it.nameHash == nameHash } as TextField?
        if (result == null) {
            result = TextFieldFactory.createTextFieldWithDefaultManager(checkNotNull(labelFactory))
            result.name = name
            addChild(result)
        }
        return result
    }

    fun getUiScale(): Float = requireStage().getUiManager().scale

    override fun doStageAdded() {
        super.doStageAdded()
        val time = Clock.currentTimeMs()
        // These subscriptions are removed in doStageRemoved, so the listeners are active only
        // while the layer is on stage.
        timeBar.location.changes.add(locationListener)
        UnitSystemManager.changeEvent.add(unitsListener)
        LocaleManager.localeChanged.addCallback(refreshHandler)
        if (DebugFlags.enabled) {
            print("TemperatureLayer, enabled, ms=${Clock.currentTimeMs() - time}")
        }
    }

    override fun doStageRemoved() {
        timeBar.location.changes.remove(locationListener)
        UnitSystemManager.changeEvent.remove(unitsListener)
        LocaleManager.localeChanged.removeCallback(refreshHandler)
        super.doStageRemoved()
    }

    override fun getColor(): Int {
        return labelColor
    }

    fun setLabelFactory(style: FontStyle?) {
        labelFactory = style
    }

    override fun onUpdate() {
        // With a zero-size bar nothing is laid out, and existing labels keep their current state.
        if (timeBar.width == 0f || timeBar.height == 0f) return
        direction = if (LocaleManager.rtlLayout) -1 else 1

        hideLabels()
        labelCounter = 0

        val momentModel = timeBar.timeModel
        val start: Long
        val end: Long
        if (timeBar.isExpanded) {
            // The expanded view starts one hour after the window start and ends at the time under
            // the right edge minus the left margin. The collapsed view spans the model's day of
            // 86,400,000 ms.
            start = timeBar.windowStart + 3600000L
            end = timeBar.xToTime(width - timeBar.leftMargin)
        } else {
            start = momentModel.getDayStart()
            end = 86400000L + start
        }

        layoutLabels(start, end)
    }

    override fun setColor(value: Int) {
        // The same colour returns early. Otherwise existing labels are recoloured now, and new
        // ones get the colour in placeLabels through getColor.
        if (this.labelColor == value) return
        this.labelColor = value
        for (i in 0 until children.size) (getChildAt(i) as TextField).setMultColor(value)
    }

    /**
     * Intermediate layout record holding one label's temperature and logical x before it becomes a
     * TextField.
     */
    class TemperatureLabel(private val host: TemperatureLayer, val temperature: Float, val x: Float) {

        private var pinned = false

        fun setPinned(value: Boolean) {
            this.pinned = value
        }
    }
}
