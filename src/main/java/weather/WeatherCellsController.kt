/*
 * Loads current and forecast weather for one location and turns it into the cells of a weather
 * bar. loadWeather runs both requests as one parallel composite task and reports PROGRESS, then
 * SUCCESS or ERROR, through changeSignal. getWeatherCells splits the bar's 0..1 span into as many
 * cells as fit on screen and maps each cell onto the hourly radar timestamps to get a time span.
 * Each cell shows the forecast interval with the heaviest precipitation in that span, and the cell
 * holding now can show the current weather instead.
 */
package weather

import cells.WeatherCell
import app.analytics.Logger
import app.device.info.DeviceUtils
import display.ScreenSize
import pelbevik.IconResources
import loading.LoadState
import app.location2.Location3
import app.weather2.AlertUtils
import app.weather2.ForecastLoadTask
import app.weather2.WeatherIconPicker
import app.weather2.WeatherPeriod
import app.weather2.WeatherState
import radar.tile.RadarTimestamp
import res.DimenRes
import rs.core.event.ObjectEventListener
import rs.core.event.ObservableValue
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import app.system.SystemContext
import timeranges.TimeRange
import timeranges.TimeRangeList
import app.util.DimenUtils2
import debug.DebugFlags
import yo.radar.view.WeatherCellsBar
import kotlin.math.roundToInt

class WeatherCellsController {
    lateinit var location: Location3
    private var compact = false
    private var cancelled = false
    private var loadTask: CompositeTask? = null
	/**
	 * Starts at DEFAULT. loadWeather sets it to PROGRESS, and handleLoadResult sets it to SUCCESS
	 * or ERROR.
	 */
	private val changeSignal = ObservableValue(LoadState.DEFAULT)
    private var hourlyWeather: List<RadarTimestamp> = emptyList()
    /**
     * Holds WeatherCell objects. It is replaced only when a pass of prepareCells completes, so
     * early returns keep the previous cells.
     */
    private var cells: MutableList<Any> = ArrayList<Any>()

    private val stateHolder = WeatherIconPicker()

	/**
	 * n timestamps give n - 1 equal ranges of the 0..1 span. Five timestamps give [0, 0.25],
	 * [0.25, 0.5], [0.5, 0.75] and [0.75, 1], each tied to its pair of timestamps. With one
	 * timestamp the loop never runs and the list is empty.
	 */
	private fun buildTimeRanges(timestamps: List<RadarTimestamp>): List<TimeRange> {
        val ranges = ArrayList<TimeRange>()
        val itemSize = 1.0f / (timestamps.size - 1)

        var index = 0
        while (index < timestamps.size - 1) {
            val range = TimeRange()
            range.startPoint = timestamps[index]
            range.endPoint = timestamps[index + 1]
            range.start = index * itemSize
            range.end = range.start + itemSize
            ranges.add(range)
            index++
        }

        return ranges
    }
	
	
	
	
	/**
	 * Listeners are removed before cancel(), so even if cancelling raises the finish signal,
	 * handleLoadResult is not reached. Clearing loadTask lets loadWeather run again.
	 */
	private fun cancelLoad() {
        val task = loadTask

        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            loadTask = null
        }
    }

	/**
	 * Collects every range that overlaps from..to, in order, into one list, and returns null when
	 * none does.
	 */
	private fun findRangeFor(from: Float, to: Float, ranges: List<TimeRange>): TimeRangeList? {
        var result: TimeRangeList? = null
        var index = 0

        while (index < ranges.size) {
            val range = ranges[index]

            if (range.overlaps(from, to)) {
                if (result == null) {
                    result = TimeRangeList()
                }
                result.addRange(range)
            }

            index++
        }

        return result
    }
	
	
    /**
     * Returns a number of cells, not a size: the available height divided by one cell plus its
     * gap, rounded. For example, 1000 px over 100 px steps gives 10.
     */
    private fun computeCellSize(): Int {
        val cellSize = getCellSize()
		val cellCount = (getAvailableHeight() / cellSize.getTotalSize()).roundToInt()
        return cellCount
    }
	/**
	 * Cells start at 35 dp. When at most ten fit, they share the width in tenths. Otherwise the
	 * fractional leftover is spread over the whole cells: 1000 px over 70 px icons fits 14.29, so
	 * 14 cells of 70 + 0.29 / 14 * 70 = 71.43 px fill 1000 px exactly.
	 */
	private fun getCellSize(): CellSize {
        val appContext = SystemContext.getInstance().appContext
        val availableWidth = getAvailableWidth()
        val iconWidth = DimenUtils2.dpToPx(appContext, 35f)
        val targetCellCount = availableWidth / iconWidth

        val cellWidth = if (targetCellCount <= 10.0f) {
			availableWidth / 10.0f
        } else {
            val truncated = targetCellCount.toInt().toFloat()
            val remainder = targetCellCount - truncated
            val widthAdjustment = (remainder / truncated) * iconWidth

			widthAdjustment + iconWidth
        }
        val defaultSize = CellSize(cellWidth, 0.0f)

        if (!compact) {
            return defaultSize
        }

        // In compact mode cells are sized from the available height with a gap between them.
        val compactWidth = DimenUtils2.dpToPx(appContext, 30f)
        val availableHeight = getAvailableHeight()
        if (availableHeight / compactWidth <= 10.0f) {
            return defaultSize
        }

        // Spreads the space left by ten 30 dp cells as gaps. This is used only while the gap stays
        // at most 0.3 of a cell.
        val gap = (availableHeight - compactWidth * 10.0f) / 10.0f
        if (gap / compactWidth <= 0.3f) {
            return CellSize(compactWidth, gap)
        }

        // Larger gaps fit more cells instead. With 60 px cells and 1000 px, a 72 px step gives 13
        // cells, and the 64 px leftover adds 4.92 px to the 12 px minimum gap, so 13 steps of
        // 76.92 px fill the height.
        val minGap = 0.2f * compactWidth
        val step = compactWidth + minGap
        val count = (availableHeight / step).toInt().toFloat()
        return CellSize(compactWidth, minGap + (availableHeight - step * count) / count)
    }

	private fun getAvailableWidth(): Float {
        val appContext = SystemContext.getInstance().appContext
        val screenSize = ScreenSize.getSize(appContext)
        val padding = DimenUtils2.dpToPx(appContext, 16.0f)
        val gap = DimenUtils2.dpToPx(appContext, 9.5f)

        // Uses the smaller screen side, so the width is the same in both orientations, minus
        // padding and gap on both sides.
        return minOf(screenSize[0], screenSize[1]) - 2 * (gap + padding)
    }

	
	private fun getAvailableHeight(): Float {
        val appContext = SystemContext.getInstance().appContext
        var height = ScreenSize.getSize(appContext)[0].toFloat()

        // 2 is the landscape orientation, where the navigation bar height is taken off.
        if (appContext.resources.configuration.orientation == 2) {
            height -= DeviceUtils.getNavigationBarHeight(appContext)
        }

        val statusBarHeight = appContext.resources.getDimensionPixelSize(DimenRes.panelWidth).toFloat()
        val actionBarHeight = DimenUtils2.dpToPx(appContext, 48f)
        val gap = DimenUtils2.dpToPx(appContext, 9.5f)
        val padding = DimenUtils2.dpToPx(appContext, 16.0f)

        if (compact) {
            height = height - statusBarHeight - actionBarHeight
        }

        return height - 2 * (gap + padding)
    }
	
    
	/**
	 * A success is not reported while cancelled is set, so the signal stays at PROGRESS. A failure
	 * is always reported as ERROR.
	 */
	private fun handleLoadResult(loadTask: CompositeTask) {
        val success = loadTask.isSuccess()
        Logger.debug("YoRadar::WeatherCellsController", "weather load finished: success=$success")
        this.loadTask = null
		DebugFlags

        if (success) {
            if (cancelled) {
                return
            }

			changeSignal.setValue(LoadState.SUCCESS)
        } else {
			changeSignal.setValue(LoadState.ERROR)
        }
    }

	/**
	 * Returns the first entry with the highest precipitation level, and ties keep the earlier
	 * entry because the comparison is strict. Levels [1, 3, 3, 2] pick the second entry. An empty
	 * list gives null, and a null entry throws.
	 */
	private fun pickWorstEntry(list: List<WeatherPeriod?>): WeatherPeriod? {
	    var result: WeatherPeriod? = null

	    if (list.isNotEmpty()) {
	        result = list[0]
	    }

	    if (list.isEmpty()) {
	        return result
	    }

	    val size = list.size
	    for (index in 0 until size) {
			val current = checkNotNull(list[index])
			val severity = AlertUtils.precipitationLevel(current.getData().sky.precipitation.mode)
			val maxSeverity = AlertUtils.precipitationLevel(result!!.getData().sky.precipitation.mode)
			
	        if (severity > maxSeverity) {
	            result = current
	        }
	    }

	    return result
	}
	/**
	 * The icon id is the base id plus the picker's code, and the one id equal to replacedIcon is
	 * swapped for replacementIcon.
	 */
	private fun getIconResId(state: WeatherState): Int {
	    val resId = IconResources.getBaseResId() + stateHolder.iconCodeFor(state, false)
		if (resId == IconResources.replacedIcon){
			return IconResources.replacementIcon
		}else{
	    	return resId
		}
	}

    private fun prepareCells() {
		if (hourlyWeather.isEmpty()){
			throw IllegalStateException("Check failed.")
		}
        val timeStarted = System.currentTimeMillis()
        val cellCount = computeCellSize()
        val ar_Cells = ArrayList<Any>(cellCount)
        val fIconWidth = 1.0f / cellCount
        val hourlyEntryOrNull =  hourlyWeather.firstOrNull { (it.isNow) }
			?: throw IllegalStateException("Required value was null.")
		// currentNow is the timestamp marked as now in the hourly list, not the device clock.
		val currentNow = hourlyEntryOrNull.epochMillis
        val data = location.weather
        val cur = data.current
		
        val forecast = data.forecast
        val alTs = buildTimeRanges(hourlyWeather)
        // A single timestamp gives no ranges; cells keeps its previous list.
        if (alTs.isEmpty()) {
            return
        }
        val summary = "cellCount=$cellCount, iconWidth=$fIconWidth, timeRanges=${alTs.size}"
		Logger.debug("YoRadar::WeatherCellsController", "prepareWeatherCellsData: ${summary}")
		
        var cellIndex = 0

        while (cellIndex < cellCount) {
			var xStart = cellIndex * fIconWidth
			var xEnd = xStart + fIconWidth

            // Float rounding can leave the last cell ending just below 1.0, so its end is pinned
            // to make the cells cover the whole span.
            if (cellIndex == cellCount - 1 && xEnd != 1.0f) {
                Logger.debug("YoRadar::WeatherCellsController", "prepareWeatherCellsData: setting cellEnd to 1.0 instead of $xEnd")
                xEnd = 1.0f
            }
            
			val rangeList = findRangeFor(xStart, xEnd, alTs)
				?: throw IllegalStateException("Required value was null.")
			val startTime: Long = rangeList.timeAt(xStart)
			val endTime: Long = rangeList.timeAt(xEnd)
            
			// -1 marks a position outside the ranges. Strict debug builds throw; otherwise
			// building stops and the previous cells stay.
			if (startTime == -1L || endTime == -1L) {
                if (DebugFlags.strict) {
                    throw IllegalStateException("Range sequences does NOT contain value")
                }
                return
            }

			// The test is half-open: a cell spanning 1000 to 2000 is current when now is 1000 but
			// not when it is 2000.
			val isCurrent = startTime <= currentNow && currentNow < endTime
            val intervalWeatherGroup2 = forecast.getIntervalsBetween(startTime, endTime)
				?: throw IllegalStateException("Required value was null.")
            val worstEntry = pickWorstEntry(intervalWeatherGroup2)
            // Icon id 0 marks a cell that has no forecast interval.
            var cellData = WeatherCell(0)
            val state = worstEntry
            
			if (state != null) {
                val stateId = getIconResId(state.getData())
                val cellDataChild2 = WeatherCell(stateId)
                cellData = cellDataChild2
            }
            cellData.isCurrent = isCurrent

            if (isCurrent) {
                val state2 = cur.weatherData
                var precip = state2.sky.precipitation.isPrecipitating()
                
				// While it is precipitating now, the current icon replaces the forecast icon when
				// the forecast has no precipitation mode or its level is no higher than the
				// current one. With no current mode, the current icon is not used. Both null modes
				// are logged as exceptions.
				if (precip) {
					val kd2 = state2.sky.precipitation.mode
                    val pKd = state?.getData()?.sky?.precipitation?.mode
                    if (kd2 != null && pKd == null) {
						precip = true
                    } else {
						precip = kd2 != null && AlertUtils.precipitationLevel(pKd) <= AlertUtils.precipitationLevel(kd2)
                    }
                    if (kd2 == null) {
                        Logger.setKey("currentWeather", cur.toString())
                        Logger.recordException(IllegalStateException("Current precip mode is null"))
                    }
                    if (state != null && pKd == null) {
                        Logger.setKey("forecastInterval", state.toString())
                        Logger.recordException(IllegalStateException("Forecast precip mode is null"))
                    }
                }
                if (precip == true) {
					cellData.iconId = getIconResId(state2)
                }
            }

            ar_Cells.add(cellData)

            cellIndex++
        }

        if (DebugFlags.verbose) {
            var firstNonEmpty: Any? = null
			for (item in ar_Cells) {
                if (!(item as WeatherCell).isEmpty()) {
                    firstNonEmpty = item
					break
                }
            }
            Logger.info("YoRadar::WeatherCellsController", "prepareWeatherCellsData: nonEmpty=${(firstNonEmpty != null)}")
        }
		cells = ar_Cells
		val timeFinished = System.currentTimeMillis()
        Logger.info("YoRadar::WeatherCellsController", "prepareWeatherCellsData: finished in ${timeFinished - timeStarted} ms")
    }
	
    fun dispose() {
        cancelLoad()
        changeSignal.removeAll()
    }

    fun getChangeSignal(): ObservableValue<LoadState> {
        return changeSignal
    }

    /**
     * Rebuilds the cells on every call, so it throws when hourlyWeather is empty or has no entry
     * marked now.
     */
    fun getWeatherCells(): MutableList<Any> {
        prepareCells()
        return cells
    }

    fun loadWeather() {
		Logger.debug("YoRadar::WeatherCellsController", "loadWeather: %s", location.id)
        // Only one load runs at a time: calling again before the first load finishes throws
        // IllegalStateException.
        if (loadTask != null) {
            throw IllegalStateException("Check failed.")
        }
        changeSignal.setValue(LoadState.PROGRESS)


		val currentWeather = location.weather.current
        val forecast = location.weather.forecast

		currentWeather.setTransientId("rallelix-nowcasting")
        forecast.setSourceName("rallelix")
		location.weather.publishPendingChanges()

		
        val compositeTask = CompositeTask()
        val currentLoadTask = ForecastLoadTask(currentWeather.createRequest())
	    compositeTask.add(currentLoadTask, true, "parallel")

        val forecastLoadTask =
            ForecastLoadTask(forecast.createLoadRequest())
	    compositeTask.add(forecastLoadTask, true, "parallel")

	    DebugFlags
		compositeTask.onFinishSignal.add(object : ObjectEventListener<Any?> {
			fun handle(value: TaskEvent) {
				 handleLoadResult(compositeTask)
			}

			override fun onEvent(obj: Any?) {
				   handle(obj as TaskEvent)
			}
		})
		
		// loadTask is stored before start(), so a task that finishes at once still clears it in
		// handleLoadResult.
		loadTask = compositeTask;
		compositeTask.start()
    }

    fun setCompact(compact: Boolean) {
        this.compact = compact
    }

    fun setHourlyWeather(hourly: List<RadarTimestamp>) {
        hourlyWeather = hourly
    }
    fun updateBarLayout(weatherCellsBar: WeatherCellsBar) {
        val cellSize = getCellSize()
        // The cell's width value becomes the bar's cell height, and both values are truncated to
        // whole pixels.
        weatherCellsBar.setCellHeight(cellSize.getCellWidth().toInt())
        weatherCellsBar.cellGap = cellSize.getGap().toInt()
    }
	
	 private class CellSize(private val cellWidth: Float, private val gap: Float) {
        fun getTotalSize(): Float {
            return cellWidth + gap
        }

        fun getGap(): Float {
            return gap
        }

        fun getCellWidth(): Float {
            return cellWidth
        }
    }}
