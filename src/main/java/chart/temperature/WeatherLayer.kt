/*
 * Lays weather icons along a time bar's strip: onUpdate hides every child, restarts icon numbering
 * and calls layoutDay once for the visible day, or twice when an expanded window runs past
 * tomorrow's start, then calls updateLabels. layoutDay places one day icon per forecast interval,
 * plus a large live icon at the current time on an expanded current day. It settles overlaps by
 * icon priority and fills gaps through layoutIntermediateIcons. Icons are children reused by name
 * hash across passes. Location changes and live-moment weather updates both schedule a new pass.
 */
package chart.temperature

import app.button.RsControl
import app.time2.NameHashes.NameHasher
import app.locale.LocaleManager
import app.location2.RefreshFlags
import app.moment.MomentModel
import runtime.Clock
import debug.DebugFlags
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.lib.mp.pixi.MovieClip
import app.time.TimeUtils
import app.weather2.AlertUtils
import app.weather2.WeatherIconCodes
import app.weather2.WeatherPeriod
import app.weather5.WeatherSprite
import yo.lib.mp.model.YoModel
import kotlin.math.floor
import landscape.YoStage
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.UiAtlas
import weather3.Sky

// Gap kept between neighbouring icons.
private const val iconSpacing = 0f

/**
 * Every child must be a WeatherSprite, because onUpdate and updateLabels cast each child without
 * checking.
 */
class WeatherLayer(private val timeBar: TimeBar) : RsControl() {
    /**
     * Suffix for the next "icon_N" name. onUpdate resets it to 0, so each pass reuses the same
     * children in the same order instead of adding new ones.
     */
    private var iconCounter = 0
    private var dirty = false
    /**
     * Created only in doStageAdded. layoutDay reads it on an expanded current day, so a layout
     * before the layer is staged would throw.
     */
    private lateinit var liveMomentModel: MomentModel
    /**
     * Frame sequences for the small day icons and the large live icon. They are released in
     * doDispose.
     */
    private val iconsAtlas: MovieClip
    private val largeIconsAtlas: MovieClip
    private val locationListener: ObjectEventListener<DeltaEvent>
    private val liveMomentListener: ObjectEventListener<Any?>
    /**
     * While false, overlapping icons are resolved by priority and a repeated icon code is hidden.
     * No shown code sets it to true.
     */
    private var overlapAllowed: Boolean = false

    init {
        this.name = "weatherLayer"
        locationListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                val delta = value.delta as RefreshFlags
                // Only a full change, a weather change or an info change triggers a relayout.
                // Other refresh flags are ignored.
                if (delta.allChanged || delta.weatherChanged != null || delta.infoChanged) {
                    this@WeatherLayer.invalidate()
                }
            }
        }

        this.liveMomentListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                this@WeatherLayer.markDirty2()
            }
        }
        iconsAtlas = MovieClip(YoStage.getInstance().uiAtlas.findTextures("weather_icons"))
        largeIconsAtlas = MovieClip(YoStage.getInstance().uiAtlas.findTextures("weather_icons_large"))
    }

    // Raises a precipitation icon's label and temperature to the strongest values
    // of the same precipitation type up to the next icon.
    private fun updateLabel(icon: WeatherSprite, next: WeatherSprite?) {
        // The label is raised to the strongest intensity found for the same precipitation type,
        // and the temperature to the highest sky sample value. Both scan the forecast intervals
        // from this icon's own interval up to the one before the next icon's, or up to the end of
        // the time range when there is no next icon.
        val weather = timeBar.location.weather
        val forecast = weather.forecast
        val iEndRange = forecast.getForecastIndex(timeRangeEnd)
        if (!WeatherIconCodes.isPrecipitation(icon.currentIndex) || icon.temperature.isNaN()) return

        val precipitationType = WeatherIconCodes.precipitationTypeOf(icon.currentIndex)
        var iFirst = forecast.getForecastIndex(icon.timestamp)
        // A timestamp before the forecast gives -1, which is clamped to the first interval.
        if (iFirst == -1) iFirst = 0

        val iLast: Int
        if (next != null) {
            // If the next icon lies outside the forecast, this is -2. The range is then empty and
            // the icon keeps its own values.
            iLast = forecast.getForecastIndex(next.timestamp) - 1
        } else {
            iLast = iEndRange
        }

        var temperature = icon.temperature
        var intensity: String = icon.label
        // Example: an icon at index 3 with the next icon at index 6 scans intervals 3, 4 and 5.
        if (iFirst <= iLast) for (i in iFirst..iLast) {
            val interval = forecast.getIntervals()[i] as WeatherPeriod
            val stage = requireStage() as YoStage
            val isNight = timeBar.location.isNight(interval.start)
            val state = interval.data
            val icon1 = stage.skyModel.iconCodeFor(state, isNight)
            val nextPrecipitationType = WeatherIconCodes.precipitationTypeOf(icon1)
            val intensity2 = WeatherIconCodes.intensityOf(icon1)
            // Through the Sky.sample extension below, this is the sky's precipitation probability,
            // not a temperature.
            val temperature2 = state.sky.sample.value
            if (precipitationType == nextPrecipitationType) {
                // Only a strictly stronger intensity replaces the current one, so ties keep the
                // icon's own label.
                if (AlertUtils.compareIntensity(intensity2, intensity) > 0) {
                    intensity = intensity2
                }
                if (temperature2 > temperature) {
                    temperature = temperature2
                }
            }
        }

        icon.temperature = temperature
        // The frame is chosen by the intensity name, so the label and the frame change together.
        icon.setFrameByName(intensity)
    }

    /**
     * Fills the gap between the icon's right edge and endX with up to four extra day icons. Each
     * shows the forecast interval under its own x. The packed flag uses a tighter step and ends
     * the last icon at endX.
     */
    private fun layoutIntermediateIcons(icon: WeatherSprite?, endX: Float, packed: Boolean = false) {
        if (icon == null) return
        if (endX.isNaN()) {
            severe("endX is NaN")
            return
        }

        val density = requireStage().manager.getDensity()
        val timeZone = timeBar.timeModel.getTimeZone()
        // Two density units are trimmed from each side of an icon, so icons may touch slightly.
        val minIconSpace = 2.0f * density
        val iconSpace = icon.x + icon.width - minIconSpace
        val iconWidth = icon.width - minIconSpace * 2
        val space = endX - iconSpace
        // Example: space 100 and iconWidth 20 give a step of 50 and count 2 when not packed, or a
        // step of 30 and count 3 when packed. A space that is zero or negative gives no icons.
        var count = floor(space / ((if (packed) 0.5f else 1.5f) * iconWidth + iconWidth)).toInt()
        if (count > 4) count = 4
        // spacing splits the leftover into count+1 gaps: before, between and after the icons.
        // spacing2 splits it into count gaps, so the last icon ends at endX. Example: for count 2
        // unpacked, spacing is (100-40)/3 = 20, giving icons at 20 and 60. For count 3 packed,
        // spacing2 is 40/3, giving icons at about 13.3, 46.7 and 80.
        val spacing = (1f * space - iconWidth * count) / (count + 1)
        val spacing2 = (1f * space - iconWidth * count) / (count)
        val startX = iconSpace + (if (packed) spacing2 else spacing)

        val weather = timeBar.location.weather
        val forecast = weather.forecast
        for (i in 0..<count) {
            val iconX = startX + i * (iconWidth + (if (packed) spacing2 else spacing))
            // The time at the x position has the zone offset (hours × 3,600,000 ms) subtracted to
            // match the forecast's times.
            val time = timeBar.xToTime(iconX) - (3600000L * timeZone).toLong()
            // No interval at that time means no icon is made for that slot.
            val interval = forecast.getIntervalAt(time) ?: continue
            val isNight = timeBar.location.isNight(time)
            val dayIcon = obtainDayIcon()
            dayIcon.timestamp = time
            dayIcon.applyWeather(interval.data, isNight)
            dayIcon.x = iconX
            dayIcon.y = icon.y
        }
    }


    /**
     * End of the shown day: day start plus 24 hours, minus the zone offset. A zone of +2 subtracts
     * 7,200,000 ms.
     */
    private val timeRangeEnd: Long
        get() {
            val momentModel = timeBar.timeModel
            val timeZone = momentModel.getTimeZone()
            return momentModel.getDayStart() + 86400000L - (3600000L * timeZone).toLong()
        }

    private fun layoutDay(start: Long, end: Long) {
        // Throws IllegalStateException when end is undefined.
        check(!TimeUtils.isUndefined(end))
        print("WeatherLayer.layoutDay(), start=${TimeUtils.formatTimeHm(start)}, end=${TimeUtils.formatTimeHm(end)}")

        val density = requireStage().manager.getDensity()
        val start2 = Clock.now()
        val timeMs = start
        val timeZone = timeBar.timeModel.getTimeZone()
        val startOfDay = TimeUtils.getDayStart(timeMs)
        val tomorrowStart = startOfDay + 86400000L
        // five minutes before the end of the day
        val dayEnd = startOfDay + 86100000L
        val dayRight = timeBar.timeToX(dayEnd)
        val liveX: Float
        var liveIcon: WeatherSprite? = null
        val currentOffsetTime = TimeUtils.getCurrentTime() + TimeUtils.offsetMs(timeZone)
        val isExpanded = timeBar.isExpanded
        // True when the expanded window lays out a day other than the current local day, that is,
        // the segment after today.
        val isExpandingNext = isExpanded && TimeUtils.getDayStart(timeMs) != TimeUtils.getDayStart(
            currentOffsetTime
        )
        // The live icon appears only on the current day of an expanded bar. Elsewhere liveX is
        // NaN, which turns off the live-icon collision handling below.
        if (isExpanded && !isExpandingNext) {
            liveIcon = this.obtainLiveIcon()

            val currentTime = TimeUtils.getCurrentTime()
            liveIcon.timestamp = currentTime
            val isNight = liveMomentModel.isNight()
            val momentWeather2 = liveMomentModel.momentWeather
            liveIcon.applyWeather(momentWeather2, isNight)

            liveX = timeBar.timeToX(currentOffsetTime)
            // Centred on the current time, moved 2 density units to the left, and raised above the
            // day icons.
            liveIcon.x = liveX - 2 * density - liveIcon.width / 2
            liveIcon.y = -4 * density
        } else {
            liveIcon = null
            liveX = Float.Companion.NaN
        }

        val startX = timeBar.timeToX(timeMs)
        // On the following-day segment, icons may not start before the bar's left margin.
        val minLeftX = if (isExpandingNext) startX + timeBar.leftMargin else startX
        val location = timeBar.location
        val weather = location.weather
        val forecast = weather.forecast
        val intervals = forecast.getIntervals()
        val roundedStart = if (isExpanded) TimeUtils.alignToHour(timeMs, timeZone) else TimeUtils.alignToHour(startOfDay, timeZone)
        var iFirst = forecast.getForecastIndex(roundedStart)
        var iLast = forecast.getForecastIndex(TimeUtils.alignToHour(end, timeZone))
        // If only one end of the range lies inside the forecast, the missing end is clamped to the
        // forecast's first or last interval. If neither end is inside, nothing is laid out.
        if (iFirst == -1 && iLast != -1) iFirst = 0
        else if (iFirst != -1 && iLast == -1) iLast = intervals.size - 1
        if (iFirst == -1) {
            return
        }

        // iconL is the last accepted icon in the current overlap chain. lastIcon carries the
        // previous iteration's iconE. iconFlag is 1 right after an icon was pushed right to abut
        // its neighbour.
        var iconL: WeatherSprite? = null
        var lastIcon: WeatherSprite? = null
        var iconFlag = 0
        var i = iFirst
        while (i <= iLast) {
            val interval = intervals[i] as WeatherPeriod
            val timeZoneOffset = (3600000L * timeZone).toLong()
            val intervalLeftBorder = interval.start + timeZoneOffset
            val intervalRightBorder = interval.end + timeZoneOffset
            // The offset is added and then removed again, so this equals interval.start.
            val timeStamp = intervalLeftBorder - timeZoneOffset

            var intervalLeftBorderTrimmed: Long = intervalLeftBorder
            // When expanded, borders past the range end or past tomorrow's start are pulled back
            // inside the day.
            if (isExpanded && intervalLeftBorderTrimmed >= end) {
                intervalLeftBorderTrimmed = end - 1000L
            }
            var intervalRightBorderTrimmed = intervalRightBorder
            if (isExpanded && intervalRightBorderTrimmed >= tomorrowStart) {
                intervalRightBorderTrimmed = dayEnd
            }

            val leftX = timeBar.timeToX(intervalLeftBorderTrimmed)
            val rightX = timeBar.timeToX(intervalRightBorderTrimmed)
            val x = if (leftX < minLeftX) minLeftX else leftX
            val isNight = timeBar.location.isNight(interval.start)
            val icon = obtainDayIcon()
            icon.timestamp = timeStamp
            icon.applyWeather(interval.data, isNight)
            val sameAsLast = lastIcon != null && icon.currentIndex == lastIcon.currentIndex

            var curX = x
            // If the icon would sit under the live icon, one of three things happens. A matching
            // code hides it. A nonzero priority moves it to 30 minutes after now and pushes the
            // live icon left if they still overlap. Priority 0 places it right after the live
            // icon.
            if (isExpanded && !liveX.isNaN()) {
                val liveIcon2 = checkNotNull(liveIcon)
                val minX = liveIcon2.x + liveIcon2.width + icon.width / 2
                if (curX < minX) {
                    if (liveIcon2.currentIndex == icon.currentIndex) {
                        icon.isVisible = false
                    } else {
                        curX = timeBar.timeToX(currentOffsetTime + 1800000L)
                        if (WeatherIconCodes.getPriority(icon.currentIndex) != 0) {
                            val newX2 = curX - icon.width / 2 + 4 * density
                            if (liveIcon2.x + liveIcon2.width > newX2) {
                                liveIcon2.x = newX2 - liveIcon2.width
                            }
                        } else {
                            curX = minX
                        }
                    }
                }
            }

            // Icons reaching past the day's right edge plus the left margin are hidden.
            if (icon.width + curX > dayRight + timeBar.leftMargin && icon != liveIcon) {
                icon.isVisible = false
            }

            // Positions are truncated to whole pixels.
            icon.x = (curX - icon.width / 2).toInt().toFloat()
            icon.y = (4 * density).toInt().toFloat()

            var iconR: WeatherSprite? = null
            val nextTo = if (iconL == null) lastIcon else iconL
            var dx = 0f
            if (nextTo != null) {
                // A positive dx is the overlap width in pixels. iconSpacing is 0, so it drops out.
                dx = nextTo.x + nextTo.width - iconSpacing - (icon.x + iconSpacing)
            }
            if (dx > 0f && !overlapAllowed) {
                val nextTo2 = checkNotNull(nextTo)
                val priority = WeatherIconCodes.getPriority(icon.currentIndex)
                val priorityNextTo = WeatherIconCodes.getPriority(nextTo2.currentIndex)
                // The lower-priority neighbour is hidden, and the new icon starts a fresh chain.
                if (priorityNextTo < priority) {
                    nextTo2.isVisible = false
                    iconR = iconL
                    iconL = icon
                    iconFlag = 0
                } else {
                    val doubleSpacing = 2 * iconSpacing
                    // With equal or higher neighbour priority, the icon is pushed to abut its
                    // neighbour in three cases: the overlap is at most half its width, the
                    // previous icon was not pushed, or the neighbour's priority is higher.
                    // Example: width 40 and overlap 15 push it. An overlap of 25 right after a
                    // push falls through to the cases below.
                    if (!(dx > (icon.width - doubleSpacing) / 2) || iconFlag == 0 || priorityNextTo > priority) {
                        icon.x = nextTo2.x + nextTo2.width - doubleSpacing
                        iconR = iconL
                        iconL = icon
                        iconFlag = 1
                    } else if (sameAsLast) {
                        icon.isVisible = false
                        if (iconL != null) {
                            iconR = null
                        } else {
                            iconR = iconL
                            iconFlag = 0
                            iconL = null
                        }
                    } else if (iconL != null) {
                        iconL.isVisible = false
                        // With iconSpacing 0, this compares the two x positions directly.
                        if (icon.x + iconSpacing < nextTo2.x + iconSpacing) {
                            icon.x = nextTo2.x - iconSpacing
                            iconR = iconL
                            iconL = icon
                        } else {
                            iconR = iconL
                            iconL = icon
                            iconFlag = 0
                        }
                    } else {
                        iconR = iconL
                        iconL = icon
                        iconFlag = 0
                    }
                }
            } else {
                iconR = iconL
                iconL = icon
                iconFlag = 0
            }

            // If the icon two steps back is still visible, the gap between lastIcon and that icon
            // is filled. Otherwise lastIcon becomes the reference for the checks below.
            var iconE: WeatherSprite? = iconR
            if (iconE != null && iconE.isVisible) {
                layoutIntermediateIcons(lastIcon, iconE.x + iconE.width + iconSpacing, false)
            } else {
                iconE = lastIcon
            }

            // Two neighbouring visible icons with the same code are not both shown, so the later
            // one is hidden.
            if (iconE != null && iconL != null && iconL.isVisible && iconE.currentIndex == iconL.currentIndex && !overlapAllowed) {
                iconL.isVisible = false
                iconFlag = 0
                iconL = null
            }

            // On the last interval, the rest of the strip is filled up to the interval's right
            // edge, packed, so no empty tail is left.
            if (i == iLast && iconE != null) {
                if (iconL != null && iconL.isVisible) {
                    layoutIntermediateIcons(iconE, iconL.x + iconSpacing, false)
                    layoutIntermediateIcons(iconL, rightX, true)
                } else {
                    layoutIntermediateIcons(iconE, rightX, true)
                }
            }

            lastIcon = iconE
            i++
        }

        // Sorting runs after every icon of this segment is placed, so draw order follows x.
        sortIcons()
        if (DebugFlags.isVerbose) {
            print("WeatherLayer.doLayout() ms=" + (Clock.now() - start2))
        }
    }

    /**
     * Runs after sortIcons, so each visible icon's "next" is the next visible icon by x.
     */
    private fun updateLabels() {
        val rtl = LocaleManager.rtlLayout
        var prevIcon: WeatherSprite? = null
        for (child in this.children) {
            val icon = child as WeatherSprite
            if (!icon.isVisible) continue

            // In right-to-left layouts, x is mirrored within the layer's width.
            if (rtl) icon.x = width - icon.x - icon.width

            // The live icon's label is not widened toward the icon after it. The last icon is
            // still updated with no bound.
            if (prevIcon != null && prevIcon.name != "icon_live") updateLabel(prevIcon, icon)
            prevIcon = icon
        }

        if (prevIcon != null) updateLabel(prevIcon, null)
    }

    /**
     * Returns the child named "icon_N" for the current counter, creating it from the small atlas
     * if missing. Scale and alpha are reset on every call, since reused children may carry older
     * values.
     */
    private fun obtainDayIcon(): WeatherSprite {
        val name = "icon_" + iconCounter
        this.name = name
        this.iconCounter++
        val h = NameHasher.hash(name)

        var icon = this.children.firstOrNull { it.nameHash == h } as WeatherSprite?
        if (icon == null) {
            icon = WeatherSprite(iconsAtlas.frames)
            icon.name = name

            addChild(icon)
        }
        icon.isVisible = true

        val scale = 0.9f
        icon.setScale(scale)
        icon.alpha = 0.9f

        return icon
    }

    /**
     * There is at most one live child. It uses the large frames and full opacity, and its scale is
     * left as created.
     */
    private fun obtainLiveIcon(): WeatherSprite {
        val name = "icon_live"
        this.name = name
        val h = NameHasher.hash(name)

        var icon = this.children.firstOrNull { it.nameHash == h } as WeatherSprite?
        if (icon == null) {
            icon = WeatherSprite(largeIconsAtlas.frames)
            icon.name = name
            addChild(icon)
        }
        icon.alpha = 1f
        icon.isVisible = true

        return icon
    }

    // Moves each visible child in front of the earlier visible children that lie to its right.
    private fun sortIcons() {
        // Each visible child is swapped backward past earlier visible children with a larger x.
        // Example: visible x values [30, 10] become [10, 30]. Hidden children are never moved.
        children.forEachIndexed { index, current ->
            var i = index
            if (current.isVisible && i != 0) {
                var j = i - 1
                while (j > -1) {
                    val top = children[j]
                    if (top.isVisible && current.x < top.x) {
                        children[j] = current
                        children[i] = top
                        i = j
                    }
                    j--
                }
            }
        }
    }

    /**
     * Called by the live-moment listener when the moment weather updates.
     */
    fun markDirty2() {
        this.dirty = true
        this.scheduleUpdate()
    }

    override fun doDispose() {
        iconsAtlas.dispose()
        largeIconsAtlas.dispose()
    }

    /**
     * The moment model must exist before the invalidate, because layoutDay reads it.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        timeBar.location.changes.addListener(locationListener)
        liveMomentModel = MomentModel(timeBar.location, "WeatherLayer")
        liveMomentModel.momentWeather.updateEvent.addListener(liveMomentListener)
        liveMomentModel.setActive(true)
        liveMomentModel.weatherModel.setIncomingWeather(YoModel.debugWeather)
        this.invalidate()
    }

    /**
     * The listeners are removed before the model is disposed, so no update reaches a disposed
     * model.
     */
    override fun doStageRemoved() {
        timeBar.location.changes.removeListener(locationListener)
        liveMomentModel.momentWeather.updateEvent.removeListener(liveMomentListener)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    /**
     * A zero-sized bar leaves the previous layout untouched.
     */
    override fun onUpdate() {
        if (timeBar.width == 0f || timeBar.height == 0f) return

        val momentModel = timeBar.timeModel
        val isExpanded = timeBar.isExpanded
        dirty = false
        val density = requireStage().manager.getDensity()
        for (child in this.children) {
            val icon = child as WeatherSprite
            icon.isVisible = false
        }

        this.height = 25 * density
        this.iconCounter = 0

        // Expanded: from the window start to tomorrow's start. Otherwise: the 24 hours from the
        // day start.
        val start = if (isExpanded) timeBar.windowStart else momentModel.getDayStart()
        val end = if (isExpanded) timeBar.tomorrowStart else start + 86400000L
        layoutDay(start, end)

        // When timeBar.isWindowBeforeEnd is false, a second segment covers from tomorrow's start
        // to the time at the layer's right edge. An undefined time there throws.
        if (isExpanded && !timeBar.isWindowBeforeEnd) {
            val start = end
            val end = timeBar.xToTime(width)
            if (TimeUtils.isUndefined(end)) throw IllegalStateException("width=$width")
            layoutDay(start, end)
        }

        updateLabels()
    }
}

// The names the layer uses for members that the atlas, the weather and the time utilities hold
// under other names.

/** The frames of the named icon sequence: the regions "<name>_..." in name order. */
private fun UiAtlas.findTextures(name: String): Array<AtlasUvMapper> = collectRegions(name + "_")

/** The sky's precipitation probability, which the icon's opacity follows. */
private class SkySample(val value: Float)

/**
 * updateLabel reads this value as each icon's temperature.
 */
private val Sky.sample: SkySample
    get() = SkySample(precipitation.probability)

/** The time zone's offset (hours) in milliseconds. */
private fun TimeUtils.offsetMs(timeZone: Float): Long = (timeZone * 3600000L).toLong()

/** The start of the hour the time falls in, in the time zone (hours from UTC). */
private fun TimeUtils.alignToHour(time: Long, timeZone: Float): Long {
    // Example: 10:45 UTC in zone +2 is 12:45 local. That floors to 12:00 local and maps back to
    // 10:00 UTC. floorDiv also rounds negative times down.
    val offset = offsetMs(timeZone)
    return Math.floorDiv(time + offset, 3600000L) * 3600000L - offset
}
