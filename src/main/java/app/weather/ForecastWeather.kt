/*
 * Holds one location's forecast and answers time-based lookups on it. A load task fetches a
 * forecast record and, for some provider keys, a nowcasting record from the weather cache.
 * handleLoadTaskResult then merges them on the location's thread: it resets state, runs
 * updateWeather, then fillNowcasting (which puts 15-minute slots at the head and trims overlapping
 * forecast periods), then fillHourGrid, and finally emits weatherChanged. Lookups try the nowcast
 * range in 15-minute steps first, then an hour grid that maps hours to period indexes. JSON set
 * through setJson replaces loaded data and blocks later load results, and a one-shot timer marks
 * the data expired 14 hours after its update time.
 */
package app.weather

import runtime.Clock
import debug.DebugFlags
import app.location2.Location3
import app.analytics.Logger
import ek.MeasureData
import weather3.WeatherLink
import app.time.DateRange
import app.time.DelayTimer
import app.time.TimeUtils
import app.weather2.AppSettings
import app.weather2.filterWithin
import app.weather2.ForecastLoadTask as WeatherLoadTask
import app.weather2.WeatherPeriod
import app.weather2.WeatherRequest
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather2.ForecastWeather as ForecastWeatherRecord
import weather2.WeatherCache
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord

/**
 * Work is split across two threads. Setup, requests and listener callbacks run on
 * Clock.scheduler(), while state reads and merges run on location.thread, and most methods check
 * which thread they are on first.
 */
class ForecastWeather(private val location: Location3) {

    /**
     * Emitted with an empty DeltaEvent after each merge of load results, after a non-null setJson,
     * and whenever the expired flag changes.
     */
    @JvmField
    var weatherChanged = FunctionSignal()

    /**
     * Re-emits NewTaskEvents of forecast load tasks whose resolved id matches this location's main
     * info id.
     */
    @JvmField
    var taskEvents = FunctionSignal()

    private val thread = location.thread
    private val cache = WeatherUpdater(location)
    /**
     * Only the newest load task is kept: startLoadTask cancels the previous one, and
     * unregisterListeners cancels the current one.
     */
    private var loadTask: ForecastLoadTask? = null
    /**
     * One-shot timer driven by scheduleRefresh, which sets its delay before every start.
     */
    private val timer = DelayTimer(1000L, 1)
    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            setExpired(true)
        }
    }
    private val taskEventListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            onNewTask(value)
        }
    }
    private val cacheChangeListener = object : ObjectEventListener<WeatherCache.WeatherChangeEvent> {
        override fun onEvent(value: WeatherCache.WeatherChangeEvent) {
            onCacheChanged(value)
        }
    }
    /**
     * Fires on AppSettings.changedEvents and runs a full startUpdate.
     */
    private val cacheReadyListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            startUpdate()
        }
    }

    /**
     * Entry h holds the forecastIntervals index that covers hour h, counted from the hour of the
     * first period after the nowcast slots. It stays null until fillHourGrid builds it.
     */
    private var hourGrid: MutableList<Long>? = null
    /**
     * The span reported to callers: the forecast span, or the nowcast span when only nowcast data
     * arrived.
     */
    private var range: DateRange? = null
    private var forecastRange: DateRange? = null
    /**
     * Span of the back-to-back 15-minute slots at the head of forecastIntervals; null when there
     * are none.
     */
    private var nowcastingRange: DateRange? = null
    /**
     * When non-null, the data came from setJson, and handleLoadTaskResult ignores load results.
     */
    private var json: JsonObject? = null
    private var expired = false
    /**
     * Copied into each forecast request's timestamp by createForecastTask.
     */
    private var refreshTime: Long = 0
    private var provider: String? = null
    private var nowcastProvider: String? = null
    /**
     * Finish time of the last forecast record. dayCount prefers it over range.end as the end of
     * the data.
     */
    private var timestamp: Long = 0
    /**
     * Shared by getInterpolatedValue, which resets it at the start of each call.
     */
    private val interpolator = MeasureData()
    private var active = false

    @JvmField
    var updateTime: Long = 0

    @JvmField
    var error: RsError? = null
    private var sourceName: String? = null

    private var forecastIntervals: List<WeatherPeriod> = ArrayList()
    /**
     * Index of the last nowcast slot in forecastIntervals, or -1 after resetState when none was
     * merged. fillHourGrid starts one past it.
     */
    private var nowcastingEndIndex: Int = 0
    /**
     * Update time of the forecast record, which is the base of the expiry timer. Zero means no
     * timer is started.
     */
    private var updatedAt: Long = 0
    /**
     * Taken from the forecast record's link in updateWeather, or an empty WeatherLink when the
     * record has none. The same object is returned by link and getNowcastingData.
     */
    private var nowcastingData: WeatherLink

    /** The provider's page for the last forecast answer (its "link"). */
    val link: WeatherLink
        get() = nowcastingData

    /**
     * Set by stop. Cache and task callbacks return early once it is set.
     */
    private var disposed = false

    /**
     * Names the cache after the client item and hooks the timer. Listener registration is posted
     * to the scheduler, the same thread where stop posts the unregistration.
     */
    init {
        print("ForecastWeather()")
        nowcastingData = WeatherLink()
        getCache().name = "forecast/" + location.clientItem
        timer.tickEvent.add(timerListener)

        Clock.scheduler()
            .post {
                this.registerListeners()
            }
    }

    /**
     * Maps a time to a period index through the hour grid. The forecast start is truncated to the
     * whole hour, and the hour offset indexes the grid. Example: start 10:20 and time 12:05 give
     * base 10:00 and hour 2, so hourGrid[2] is returned. Times before the base hour or past the
     * grid give -1, as does a missing range or grid.
     */
    private fun findHourIndex(time: Long): Int {
        val r = forecastRange ?: return -1

        val hourGrid = this.hourGrid ?: return -1
        val hour = floor((time - r.start / 3600000L * 3600000L) / 1000.0f / 60.0f / 60.0).toInt()
        return if ((hour < 0 || hour > hourGrid.size - 1)) -1 else hourGrid[hour].toInt()
    }

    /**
     * Returns the slot number within the half-open nowcast range [start, end) in 900000 ms steps,
     * or -1 outside it. Because nowcast slots sit first in forecastIntervals, the slot number is
     * also the list index. Example: 32 minutes after start gives 1920000 / 900000 = 2. A null
     * range throws, so callers check nowcastingRange first.
     */
    private fun findNowcastingIndex(time: Long): Int {
        val r = nowcastingRange ?: throw NullPointerException("range is null")
        return if (time < r.start || time >= r.end)
            -1
        else
            ((time - r.start) / 900000L).toInt()
    }

    private fun getTimestamp(): Long {
        thread.checkThread()
        return timestamp
    }

    /**
     * Runs on the scheduler. Without a main id nothing happens; otherwise it restarts the cache
     * load task, starts a server update task, and posts the new request to the location thread for
     * the cache.
     */
    private fun startUpdate() {
        Clock.scheduler().checkThread()
        val locationId = location.mainId
        if (locationId == null) {
            return
        }

        startLoadTask()

        // The arguments mean: no forced fresh request, a cache time of -1, and the server cache is
        // not ignored. The returned group is started but not kept.
        val task = createUpdateTask(false, -1, false)
        task.start()

        val request = createLoadRequest()
        thread.post {
            this.storeRequestInCache(request)
        }
    }

    private fun storeRequestInCache(request: WeatherRequest) {
        getCache().setRequest2(request)
    }

    private fun startLoadTask() {
        Clock.scheduler().checkThread()

        val task = ForecastLoadTask(this)
        // The finish callback clears loadTask, so a finished task is not cancelled again later.
        task.setOnFinishCallbackFun { f: TaskEvent ->
            loadTask = null
        }
        loadTask?.cancel()
        loadTask = task
        task.start()
    }

    /**
     * Appends index nhours times; zero or negative nhours appends nothing.
     */
    private fun fillHourGrid(fl: MutableList<Long>, nhours: Long, index: Long) {
        thread.checkThread()
        var i: Long = 0
        while (i < nhours) {
            fl.add(index)
            i++
        }
    }

    /**
     * Applies a forecast record. Its error is kept even when the record has no weather. Without
     * weather or intervals, or when the first start or last end is 0, it returns before the ranges
     * and the refresh timer are set. Provider, link and updateTime are already changed by then.
     */
    private fun updateWeather(record: WeatherRecord) {
        thread.checkThread()

        val error = record.error
        if (error != null) {
            this.error = error
        }

        // Any other record type throws a ClassCastException here.
        record as ForecastWeatherRecord
        if (!record.hasWeather) {
            return
        }

        provider = record.providerId
        this.nowcastingData = record.link ?: WeatherLink()

        updateTime = record.updateTimeMillis
        this.forecastIntervals = record.intervals
        if (this.forecastIntervals.isEmpty()) {
            severe("forecastIntervals are empty, skipped")
            return
        }

        timestamp = record.finishTime
        val first = this.forecastIntervals[0]
        val last = this.forecastIntervals[this.forecastIntervals.size - 1]
        if (first.start == 0L || last.end == 0L) {
            Logger.recordException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }

        // Two separate DateRange objects are created on purpose: fillNowcasting moves
        // forecastRange.start forward in place, while range keeps the full span.
        val r = DateRange(first.start, last.end)
        this.forecastRange = r
        range = DateRange(first.start, last.end)

        updatedAt = record.updateTimeMillis
        scheduleRefresh()
    }

    /**
     * Validates the nowcast record as back-to-back 900000 ms slots and makes them the head of
     * forecastIntervals, followed by the forecast parts that reach past the nowcast end. A slot of
     * another length, or one whose start differs from the previous end, returns before the ranges
     * and the list change; nowcastProvider and any copied visibility data stay changed.
     */
    private fun fillNowcasting(record: WeatherRecord) {
        thread.checkThread()

        record as ForecastWeatherRecord
        val forecastIntervals = record.intervals
        if (forecastIntervals.isEmpty()) {
            return
        }

        val i0 = forecastIntervals[0]
        val i1 = forecastIntervals[forecastIntervals.size - 1]
        if (TimeUtils.isUndefined(i0.start) || TimeUtils.isUndefined(i1.end)) {
            Logger.recordException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }

        nowcastProvider = record.providerId

        val weather = location.weather
        val current = weather.currentWeather

        val sharedCurrentVisibilityData = current.weatherData.visibilityData

        var prev: WeatherPeriod? = null
        for (n in forecastIntervals) {
            val length = n.end - n.start
            if (length != 900000L) {
                val log = Logger
                log.addContext("start", TimeUtils.formatTimeHm(n.start))
                log.addContext("end", TimeUtils.formatTimeHm(n.end))
                log.setLongKey("lengthMs", length)
                log.recordException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }

            if (n.start >= n.end) {
                val log = Logger
                log.addContext("nowcasting.start", TimeUtils.formatDateTime(n.start))
                log.addContext("nowcasting.end", TimeUtils.formatDateTime(n.end))
                log.recordException(IllegalStateException("nowcastingInterval, start > end"))
            }

            if (prev != null) {
                if (n.start != prev.end) {
                    val log = Logger
                    log.addContext("start", TimeUtils.formatTimeHm(n.start))
                    log.addContext("end", TimeUtils.formatTimeHm(n.end))
                    log.setLongKey("lengthMs", length)
                    log.recordException(IllegalStateException("Nowcasting interval start does't match previous end"))
                    return
                }
            }

            // A slot lacking a fallback visibility gets a copy of the current weather's visibility
            // when the slot starts at most one hour after the current data's timestamp. Slots
            // starting before that timestamp also qualify, because the difference is negative.
            val item = n.data
            if (sharedCurrentVisibilityData.isPresent()) {
                val visibilityData = item.visibilityData
                if (!visibilityData.fallbackVisibility.isPresent()) {
                    if (n.start - current.getDataTimestamp() <= 3600000L) {
                        visibilityData.copyFrom(sharedCurrentVisibilityData)
                    }
                }
            }

            prev = n
        }

        this.nowcastingRange = DateRange(i0.start, i1.end)
        // The slots occupy indexes 0 to size - 1 of the merged list in every path below.
        nowcastingEndIndex = forecastIntervals.size - 1

        // With no forecast loaded, the nowcast slots become the whole list and the range.
        // forecastRange stays null, so findHourIndex returns -1.
        if (forecastRange == null) {
            range = this.nowcastingRange
            this.forecastIntervals = forecastIntervals
            return
        }

        val newForecastIntervals = ArrayList<WeatherPeriod>(forecastIntervals)

        // Periods ending before the nowcast end are dropped, a period straddling it is copied with
        // its start moved to the nowcast end, and later periods are kept. Example: nowcast ends at
        // 13:00 and a period runs 12:00–14:00, so a copy for 13:00–14:00 labelled forecast is
        // added. A period ending exactly at 13:00 becomes an empty copy and is skipped.
        for (fi in this.forecastIntervals) {
            if (fi.end < i1.end) continue
            if (fi.start < i1.end) {
                val trimmedInterval = WeatherPeriod(fi)
                trimmedInterval.label = "forecast"
                trimmedInterval.timestamp = updatedAt
                trimmedInterval.start = i1.end
                // forecastRange is narrowed in place to begin at the nowcast end; range keeps the
                // original start.
                this.forecastRange?.let {
                    it.start = i1.end
                }

                if (trimmedInterval.start > trimmedInterval.end) {
                    val log = Logger
                    log.addContext("trimmed.start", TimeUtils.formatDateTime(trimmedInterval.start))
                    log.addContext("trimmed.end", TimeUtils.formatDateTime(trimmedInterval.end))
                    log.recordException(IllegalStateException("trimmedInterval, start > end"))
                } else if (trimmedInterval.start == trimmedInterval.end) {
                    continue
                }
                newForecastIntervals.add(trimmedInterval)
            } else {
                newForecastIntervals.add(fi)
            }
        }
        this.forecastIntervals = newForecastIntervals
    }

    /**
     * Starts the timer that marks the forecast as expired
     */
    private fun scheduleRefresh() {
        // Clears expired and stops the timer first. delta is the number of seconds since
        // updatedAt, and the timer fires 50400 s (14 hours) plus one second after the update.
        // Example: an update 10 hours ago gives delta 36000, so the delay is 14400000 + 1000 ms.
        // Past 14 hours, the data is marked expired at once. An update time of zero or in the
        // future leaves the timer stopped.
        thread.checkThread()

        setExpired(false)
        timer.stop()

        if (updatedAt == 0L)
            return

        val nt = TimeUtils.now()
        var delta = ((nt - updatedAt) / 1000.0f).toLong()
        if (delta < 0) {
            return
        }

        delta = (50400L - delta) * 1000
        if (delta < 0) {
            setExpired(true)
            return
        }

        timer.delay = delta + 1000
        timer.setRepeatCount(1)
        timer.start()
    }

    /**
     * Runs on the scheduler and ignores events after stop or without a main id. Otherwise it asks
     * AppSettings for the best forecast record and restarts the load task only for cache id
     * "forecast", when the event's resolved id equals the main id or the record's location id.
     */
    private fun onCacheChanged(e: Event) {
        Clock.scheduler().checkThread()

        e as WeatherCache.WeatherChangeEvent
        val cacheId = e.requestId

        if (this.disposed) return

        val mainId = location.mainId
        if (mainId == null) {
            return
        }

        val selectedId = location.selectedId
        AppSettings.requestBestWeather("forecast") { record ->
            if (cacheId == "forecast" && (mainId == e.resolvedId || record?.locationId == e.resolvedId)) {
                startLoadTask()
            }
        }
    }

    // Forwards newly started forecast load tasks of this location
    private fun onNewTask(e: Event) {
        Clock.scheduler().checkThread()

        if (disposed) return

        if (location.mainId == null) {
            return
        }
        // Any other event or task type throws here.
        e as NewTaskEvent
        val task = e.task as WeatherLoadTask
        val request = task.request
        val requestType = request.requestId
        val info = location.mainInfo
        if (info?.id == request.resolvedId && requestType == "forecast") {
            taskEvents.emit(NewTaskEvent(task))
        }
    }

    /**
     * A composite task whose WeatherCacheLoadTask children load the forecast record and, for some
     * provider keys, a nowcasting record. Each child's finish callback stores a clone of its
     * record, or null. On success the result is posted to the host's thread and merged there.
     */
    class ForecastLoadTask(private val host: ForecastWeather) : CompositeTask() {
        private var forecastRecord: WeatherRecord? = null
        private var nowcastRecord: WeatherRecord? = null

        val location: Location3
            get() = host.location

        fun getForecastRecord(): WeatherRecord? {
            return forecastRecord
        }

        fun getNowcastRecord(): WeatherRecord? {
            return nowcastRecord
        }

        /**
         * Resolved again on every access from the location's main id.
         */
        private val currentKey: String
            get() {
                return AppSettings.resolveProviderForLocation(host.location.mainId, "current")
            }

        private val forecastKey: String
            get() {
                return AppSettings.resolveProviderForLocation(location.mainId, "forecast")
            }

        /**
         * Adds no children when the host already holds JSON.
         */
        override fun doInit() {
            super.doInit()

            if (host.getRawJson() != null) {
                return
            }

            val request: WeatherRequest = host.createLoadRequest()

            val forecastTask = WeatherCacheLoadTask(request)
            forecastTask.setGeoLookupEnabled(location.weather.geoLookupEnabled)

            forecastTask.setOnFinishCallbackFun { f: TaskEvent ->
                val record = forecastTask.record
                forecastRecord = record?.clone() as WeatherRecord?
            }
            add(forecastTask)
            // A nowcasting request is added only when the current-provider key or the forecast key
            // equals these strings. That request carries the host's sourceName override and the
            // location's client item.
            if (currentKey == "rallelix-nowcasting" || forecastKey == "rallelix") {
                print("requesting Nowcasting...")
                val rr = AppSettings.createRequestWithOverride(host.location.mainId, "nowcasting", host.sourceName)
                rr.clientItem = location.clientItem
                rr.clientItem = location.clientItem
                val task = WeatherCacheLoadTask(rr)
                task.setGeoLookupEnabled(location.weather.geoLookupEnabled)

                task.setOnFinishCallbackFun { f: TaskEvent ->
                    val record = task.record
                    nowcastRecord = record?.clone() as WeatherRecord?
                }
                add(task)
            }
        }

        /**
         * Only a successful run delivers anything; a failed run leaves the host's data as it was.
         */
        override fun doFinish(e: TaskEvent) {
            if (isSuccess) {
                host.thread.post {
                    this.deliverResult()
                }
            }
        }

        /**
         * Skips delivery for a task that was disposed before the posted call ran.
         */
        private fun deliverResult() {
            if (isDisposed) {
                return
            }
            host.handleLoadTaskResult(this)
        }
    }

    /**
     * Ignored while JSON is set. Otherwise it wipes state and merges in a fixed order: forecast
     * first so fillNowcasting can trim it, nowcast second, and the hour grid last so the grid
     * skips the nowcast slots. Listeners are notified even when both records are missing, in which
     * case the old data has already been cleared.
     */
    private fun handleLoadTaskResult(task: ForecastLoadTask) {
        thread.checkThread()

        if (json != null) {
            return
        }
        resetState()

        if (task.getNowcastRecord() == null && task.getForecastRecord() == null) {
            val e = DeltaEvent(Event.empty(), Any())
            weatherChanged.emit(e)
            return
        }

        val forecastRecord = task.getForecastRecord()
        if (forecastRecord != null) {
            updateWeather(forecastRecord)
        }
        if (json == null) {
            val nowcastRecord = task.getNowcastRecord()
            if (nowcastRecord != null) {
                fillNowcasting(nowcastRecord)
            }
        }

        // The grid is built only when a forecast record arrived; with a nowcast record alone,
        // hourGrid stays null.
        if (task.getForecastRecord() != null) {
            fillHourGrid()
        }

        val e = DeltaEvent(Event.empty(), Any())
        weatherChanged.emit(e)
    }

    /**
     * Builds hourGrid over the periods after the nowcast slots, appending each period's index once
     * per whole hour it spans. Example: periods 0–2 are nowcast, period 3 runs 14:00–17:00 and
     * period 4 runs 17:00–20:00, giving [3,3,3,4,4,4]. A gap between a period's hour offset and
     * the grid length is logged, but filling goes on. A period whose start is after its end stops
     * the build, leaving a partial grid.
     */
    private fun fillHourGrid() {
        thread.checkThread()

        var i0 = 0
        val i1 = forecastIntervals.size
        if (nowcastingEndIndex != -1) {
            i0 = nowcastingEndIndex + 1
        }
        if (forecastIntervals.isEmpty()) {
            return
        }

        if (i0 >= forecastIntervals.size) {
            return  // no need to fill grid
        }
        val fl = ArrayList<Long>()
        hourGrid = fl
        val time = forecastIntervals[i0].start
        val hour0 = TimeUtils.toHours(time)
        // More than 500 periods throws.
        if (i1 > 500 || i1 < 0) throw IllegalStateException("forecastPointCount is too big, value=$i1")
        var i = i0
        while (i < i1) {
            val n = forecastIntervals[i]
            val lfrom = n.start
            val lto = n.end
            if (lfrom > lto) {
                val log = Logger
                log.addContext("from", TimeUtils.formatDateTime(lfrom))
                log.addContext("to", TimeUtils.formatDateTime(lto))
                log.recordException(IllegalStateException("forecast interval, from > to"))
                return
            }
            val t0 = TimeUtils.toHours(lfrom)
            val t1 = TimeUtils.toHours(lto)
            val nhours = t1 - t0
            val index = t0 - hour0
            if (index != fl.size.toLong()) {
                val log = Logger
                log.setLongKey("expectedHourIndex", index)
                log.setIntKey("grid.length", fl.size)
                log.recordException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // A period longer than 100 hours throws in debug builds; otherwise it is logged, adds
            // no grid entries, and later offsets no longer match.
            if (nhours > 100) {
                val log = Logger
                log.setLongKey("nhours", nhours)
                log.addContext("from", TimeUtils.formatTimeHm(lfrom))
                log.addContext("to", TimeUtils.formatTimeHm(lto))
                log.addContext("location", location.getLocationId())
                log.addContext("name", location.info?.name)
                val e = IllegalStateException("nhours is too big")
                if (DebugFlags.isDebug) throw e
                log.recordException(e)
            } else {
                fillHourGrid(fl, nhours, i.toLong())
            }
            i++
        }
    }

    /**
     * Uses getProvider and isExpired, which check the location thread.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("""provider=${getProvider()}
expired=${isExpired()}
""")
        val count = forecastIntervals.size

        for (i in 0 until count) {
            val n = forecastIntervals[i]
            sb.append(i)
            sb.append("  ")
            sb.append(n.describe())
            sb.append("\n\n")
        }
        return sb.toString()
    }

    /**
     * Returns the current local time for the location's time zone. When the loaded range starts
     * more than 5 days away by TimeUtils.daysBetween, the range start is returned instead. With no
     * range, or in tests, it returns now.
     */
    fun computeStartTime(): Long {
        thread.checkThread()

        val li = location.info ?: throw NullPointerException("location.info is null")

        val timeOffset = li.getTimeZone()
        val now = TimeUtils.getTimeWithOffset(timeOffset)
        val r = getRange() ?: return now
        if (DebugFlags.isTest)
            return now
        val rangeStart = TimeUtils.withOffset(r.start, timeOffset)

        if (TimeUtils.daysBetween(rangeStart, now) > 5) {
            Logger.recordException(IllegalStateException("Date is setWrong on computer probably"))
            return rangeStart
        }
        return now
    }

    /**
     * Marks the object disposed first so that posted callbacks return early. It then stops the
     * timer, disposes the cache, and posts listener removal and load-task cancellation to the
     * scheduler.
     */
    fun stop() {
        thread.checkThread()
        disposed = true
        timer.tickEvent.unsubscribe(timerListener)
        timer.stop()
        getCache().dispose()
        Clock.scheduler()
            .post {
                this.unregisterListeners()
            }
    }

    /**
     * Counts days from computeStartTime to the end of the data, which is the record's finish time
     * or else range.end, in local time. An end at or before 15:00 local is moved back 24 hours, so
     * 14:00 drops that day while 16:00 keeps it. The result is daysBetween plus one, capped at 30.
     * Above 15 while JSON is set it returns 0, and non-positive counts become 0.
     */
    val dayCount: Int
        get() {
            thread.checkThread()

            val r = getRange() ?: return 0
            val ts = getTimestamp()
            val endTime = if (ts != 0L) ts else r.end
            val li = location.info ?: throw IllegalStateException("location.info is null")

            val finishTime = TimeUtils.withOffset(endTime, li.getTimeZone())

            val startTime = computeStartTime()

            val hour = TimeUtils.getHour(finishTime)
            val safetyHour = 15
            val finishTimeSafety = finishTime - if (hour > safetyHour) 0L else 86400000L
            var nt = TimeUtils.daysBetween(finishTimeSafety, startTime).toInt()
            nt++
            if (nt > 30) {
                print("finishTime=" + TimeUtils.formatDate(finishTimeSafety))
                print(".")
                severe("Unexpected day count, n=$nt")
                nt = 30
            }
            if (nt > 15) {
                if (json != null) {
                    severe("Unexpected day count because weather was not updated")
                    return 0
                }
            }

            return if (nt > 0) nt else 0
        }

    fun getCache(): WeatherUpdater {
        thread.checkThread()
        return cache
    }

    /**
     * Returns the interval that covers the given time, or null
     */
    fun getIntervalAt(time: Long): WeatherPeriod? {
        thread.checkThread()
        val index = getForecastIndex(time)
        // An index past the list end also yields null.
        return if (index == -1 || index > forecastIntervals.size - 1) null else forecastIntervals[index]
    }

    /**
     * The temperature at a time, blended from the period that covers it toward the next one; NaN
     * when no period covers it.
     */
    fun getTemperature(time: Long): Float {
        val period = getIntervalAt(time) ?: return Float.NaN
        val value = period.getData().temperature.getValue()
        val next = period.next ?: return value
        // progress is the fraction of the period that has elapsed. Example: 20 minutes into a
        // 60-minute period at 10° with the next period at 13° gives 10 + 3 × 1/3 = 11.
        val progress = (time - period.getStart()).toFloat() / (period.getEnd() - period.getStart())
        return value + (next.getData().temperature.getValue() - value) * progress
    }

    /**
     * Which boundaries count is decided by filterWithin.
     */
    fun getIntervalsBetween(from: Long, to: Long): List<WeatherPeriod> {
        thread.checkThread()
        return filterWithin(getIntervals(), from, to)
    }

    /**
     * A time of zero means no time and gives -1. A nowcast hit wins. An index past the list is
     * logged with context and then falls back to the hour grid, as does a nowcast miss.
     */
    fun getForecastIndex(time: Long): Int {
        thread.checkThread()
        if (time == 0L)
            return -1

        var index: Int
        if (nowcastingRange != null) {
            index = findNowcastingIndex(time)

            // an index past the intervals is reported, then the hour grid is used
            if (index > forecastIntervals.size - 1) {
                val log = Logger
                log.addContext("gmt", TimeUtils.formatTimeHm(time))
                log.setIntKey("result", index)
                val count = forecastIntervals.size
                log.setIntKey("forecastIntervals.size()", count)
                log.addContext("forecastIntervals[0]", forecastIntervals[0].toString())
                log.addContext("forecastIntervals[size - 1]", forecastIntervals[count - 1].toString())
                log.addContext("nowcastingGmtRange", nowcastingRange?.toString())
                log.recordException(IllegalStateException("Nowcasting index out of range"))
            } else if (index != -1) {
                return index
            }
        }

        index = findHourIndex(time)

        return index
    }

    /**
     * Blends the same way as getTemperature, but through the shared MeasureData. It is reset to
     * the period's temperature, and the next period's temperature is added with weight k.
     */
    fun getInterpolatedValue(time: Long): Float {
        thread.checkThread()

        val r = getIntervalAt(time) ?: return Float.NaN

        val startItem = r.data
        val v = startItem.temperature
        interpolator.reset(v.value)
        val nextInterval = r.next
        if (nextInterval != null) {
            val period = r
            val k = (time - period.start).toFloat() / (period.end - period.start)
            val endItem = nextInterval.data
            interpolator.add(endItem.temperature, k)
        }
        return interpolator.value()
    }

    fun getRawJson(): JsonObject? {
        return json
    }

    fun getIntervals(): List<WeatherPeriod> {
        thread.checkThread()
        return forecastIntervals
    }

    fun getRange(): DateRange? {
        thread.checkThread()
        return range
    }

    fun getProvider(): String? {
        thread.checkThread()
        return provider
    }

    fun getNowcastProvider(): String? {
        thread.checkThread()
        return nowcastProvider
    }

    /**
     * After nowcast trimming, the start can lie later than range.start.
     */
    fun getForecastRange(): DateRange? {
        return forecastRange
    }

    fun getUpdatedAt(): Long {
        thread.checkThread()
        return updatedAt
    }

    fun getNowcastingData(): WeatherLink {
        return nowcastingData
    }

    fun hasIntervals(): Boolean {
        thread.checkThread()
        return forecastIntervals.isNotEmpty()
    }

    fun isExpired(): Boolean {
        thread.checkThread()
        return expired
    }

    /**
     * Builds a forecast request with the given cache time and flags. A matching task already
     * running in AppSettings is reused; otherwise a new one is made. Either way the task is
     * wrapped in a new CompositeTask that the caller must start. When a forced update finds a
     * running task, only a log line records it.
     */
    fun createUpdateTask(restoreMissingProperties: Boolean, timeBetweenUpdates: Long, restoreHistory: Boolean): Task2 {
        Clock.scheduler().checkThread()

        val request = createLoadRequest()
        request.cacheTime = timeBetweenUpdates
        request.setIgnoreServerCache(restoreHistory)
        request.setFresh(restoreMissingProperties)

        var task = AppSettings.findLoadingTask(request.abstractId, "forecast", request.clientParam, location.weather.geoLookupEnabled)

        if (task == null) {
            task = WeatherLoadTask(request)
            task.setGeoLookupEnabled(location.weather.geoLookupEnabled)
        } else {
            if (restoreMissingProperties) {
                print("ForecastWeather, manual weather update skipped because the task is already running, request=$request")
            }
        }

        val group = CompositeTask()
        group.add(task)
        return group
    }

    /**
     * Asks for a fresh forecast (the cache first, then the server), on the scheduler thread.
     */
    fun requestUpdate() {
        Clock.scheduler().post { startUpdate() }
    }

    /**
     * Like startUpdate but without the server update task. Without a main id, createLoadRequest
     * throws instead of returning.
     */
    fun reloadForecast() {
        Clock.scheduler().checkThread()

        startLoadTask()

        val request = createLoadRequest()
        thread.post {
            this.storeReloadRequest(request)
        }
    }

    private fun storeReloadRequest(request: WeatherRequest) {
        getCache().setRequest2(request)
    }

    /**
     * A repeated value returns before the thread check. A change switches the cache's async
     * running on or off.
     */
    fun setActive(active: Boolean) {
        if (this.active == active)
            return
        this.active = active
        thread.checkThread()
        getCache().setRunningAsync(active)
    }

    /**
     * A new non-null object marks all pending changes, wipes state, and rebuilds from a record
     * parsed from the JSON under the location's required info id. It then builds the grid and
     * emits weatherChanged. Setting null only clears the field and marks changes, so the parsed
     * data stays until the next load result, which is then accepted again.
     */
    fun setJson(json: JsonObject?) {
        if (this.json == json)
            return
        this.json = json
        location.weather.getPendingChanges().all = true
        if (json != null) {
            resetState()
            val locationId = location.requireInfo().id
            val cr = ForecastWeatherRecord(locationId, "forecast", "yrno")
            cr.parseWeather(json)
            updateWeather(cr)
            fillHourGrid()
            val e = DeltaEvent(Event.empty(), Any())
            weatherChanged.emit(e)
        }
    }

    /**
     * A change is stored and, when a main id exists, a new request carrying it is handed to the
     * cache. No load task is started here.
     */
    fun setRefreshTime(refreshTime: Long) {
        if (this.refreshTime == refreshTime) {
            return
        }
        this.refreshTime = refreshTime
        val mainId = location.mainId
        if (mainId == null) {
            return
        }
        val req = createLoadRequest()
        getCache().setRequest2(req)
    }

    /**
     * Emits weatherChanged only when the flag actually changes.
     */
    fun setExpired(expired: Boolean) {
        thread.checkThread()
        if (this.expired == expired) return
        this.expired = expired

        val e = DeltaEvent(Event.empty(), Any())
        weatherChanged.emit(e)
    }

    /**
     * Clears what the merges derive from records. Provider ids, update times, the link and json
     * are kept. A nowcastingEndIndex of -1 makes fillHourGrid start at index 0.
     */
    private fun resetState() {
        range = null
        nowcastingRange = null
        forecastRange = null
        hourGrid = null
        error = null
        timestamp = 0
        this.forecastIntervals = ArrayList()
        nowcastingEndIndex = -1
    }

    /**
     * Read by createForecastTask and by the nowcast request. A change only marks pending changes
     * and does not reload.
     */
    fun setSourceName(sourceName: String?) {
        Clock.scheduler().checkThread()

        if (this.sourceName == sourceName) return

        this.sourceName = sourceName
        location.weather.getPendingChanges().all = true
    }

    /**
     * Looks from now to the start of the next local day, converted back with the zone offset. It
     * returns true when any period in that span has precipitation present.
     */
    fun hasFreshIntervals(): Boolean {
        val li = location.requireInfo()
        val timeOffset = li.getTimeZone()
        val startTime = TimeUtils.now()
        val dayEndTime = TimeUtils.applyOffset(TimeUtils.startOfDay(TimeUtils.getTimeWithOffset(timeOffset)) + 86400000L, timeOffset)
        val intervals = getIntervalsBetween(startTime, dayEndTime)
        return intervals.find { p -> p.data.sky.precipitation.isPresent() } != null
    }

    /**
     * Each listener added here is removed in unregisterListeners.
     */
    private fun registerListeners() {
        AppSettings.taskEvents.add(taskEventListener)
        AppSettings.getWeatherStore().getChangeSignal().add(cacheChangeListener)
        AppSettings.changedEvents.add(cacheReadyListener)
    }

    private fun unregisterListeners() {
        loadTask?.cancel()
        loadTask = null
        AppSettings.taskEvents.unsubscribe(taskEventListener)
        AppSettings.getWeatherStore().getChangeSignal().unsubscribe(cacheChangeListener)
        AppSettings.changedEvents.unsubscribe(cacheReadyListener)
    }

    /**
     * Throws when the location has no main id.
     */
    fun createLoadRequest(): WeatherRequest {
        Clock.scheduler().checkThread()

        val locationId = location.mainId ?: throw IllegalArgumentException("location.mainId is null")

        val request = createForecastTask(locationId)
        return request
    }

    /**
     * Builds a forecast request but does not start it. The request carries the sourceName
     * override, refreshTime as its timestamp, and the location's client item.
     */
    private fun createForecastTask(locationId: String?): WeatherRequest {
        Clock.scheduler().checkThread()

        if (locationId == null)
            throw IllegalArgumentException("locationId is null")

        val request = AppSettings.createRequestWithOverride(locationId, "forecast", this.sourceName)
        request.timestamp = refreshTime
        request.clientItem = location.clientItem
        return request
    }

    companion object
}
