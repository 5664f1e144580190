/*
 * Keeps the current weather for one Location3 up to date and tells listeners when it changes.
 * Cache-change, new-task and settings-change events arrive on the main thread, and matching ones
 * start a CacheRecordLoadTask. That task's record goes to applyRecord on the location's work
 * thread, which fills weatherData, schedules the expiry timer and emits weatherSignal. A METAR set
 * through setMetar takes the cache's place. Main-thread methods build requests and start loads,
 * work-thread methods own the expiry state, and the disposed flag drops records that arrive after
 * dispose.
 */
package app.weather

import runtime.Clock
import weather3.WeatherLink
import app.location2.Location3
import app.time.DelayTimer
import app.time.TimeUtils
import app.weather2.AppSettings
import app.weather2.ForecastLoadTask
import app.weather2.WeatherRequest
import app.weather2.WeatherState
import kotlinx.serialization.json.JsonObject
import rs.core.print
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather2.CurrentWeather as CurrentWeatherRecord
import weather2.WeatherCache
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord

class CurrentWeather(
    private val location: Location3
) {

    /**
     * The location's own thread. isExpired, setExpired, setVisible, scheduleRefresh and dispose
     * assert they run on it, while request building and loading assert the main thread.
     */
    private val workThread = location.getThread()

    // weather data or error status
    val weatherData = WeatherState()
    /**
     * Sets the cache lifetime in scheduleRefresh: 8 hours when true, 3 hours otherwise, unless the
     * station is a network station.
     */
    var extendedInterval = false
    /**
     * Fires once when the report expires; its tick only marks the weather expired and loads
     * nothing.
     */
    private val refreshTimer = DelayTimer(1000, 1)
    private var provider: String? = null
    private var forecastInfo = WeatherLink()
    var lastUpdateTime = 0L
    private var loadCacheTask: CacheRecordLoadTask? = null
    private var disposed = false
    /**
     * Override id passed to createRequestWithOverride with every request; changing it reloads the
     * cache record and resets the presenter's request.
     */
    private var transientId: String? = null
    private var visible = false
    private var updateDelay = 0L
    /**
     * While non-null, CacheRecordLoadTask skips the cache, so the record built in setMetar is not
     * replaced by a cached one.
     */
    private var metar: JsonObject? = null

    // current weather expired: true - weather needs to be updated
    // Set when the time since the last weather update has passed
    private var expired = false

    val weatherSignal = FunctionSignal()
    val taskSignal = FunctionSignal()
    val presenter = WeatherUpdater(location)

    fun getMetar() = metar
    fun getProvider() = provider
    fun getForecastInfo() = forecastInfo
    fun getDataTimestamp() = weatherData.updateTime.time
    fun isWeatherAvailable() = weatherData.hasData

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            setExpired(true)
        }
    }

    private val newTaskListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            cacheChangeListener(value)
        }
    }

    private val cacheWeatherListener = object : ObjectEventListener<WeatherCache.WeatherChangeEvent> {
        override fun onEvent(value: WeatherCache.WeatherChangeEvent) {
            print(
                "CurrentWeather.onCacheWeatherChange(), clientItem=${location.clientItem}, " +
                        "resolvedId=${location.getResolvedId()}"
            )
            weatherChangeListener(value)
        }
    }

    private val refreshListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            refresh()
        }
    }

    /**
     * Listeners on app-wide sources are added through a post to the main thread, the thread their
     * handlers assert; dispose removes them through the same kind of post.
     */
    init {
        refreshTimer.tickEvent.addListenerNow(timerListener)
        presenter.name = "current/${location.clientItem}"
        Clock.mainThread().post {
            // new weather load tasks
            AppSettings.taskEvents
                .addListenerNow(newTaskListener)

            // weather cache changes
            AppSettings.getWeatherStore().getChangeSignal()
                .addListenerNow(cacheWeatherListener)

            // refresh requests
            AppSettings.changedEvents
                .addListenerNow(refreshListener)
        }
    }

    fun isExpired(): Boolean {
        workThread.assertThread()
        return expired
    }

    /**
     * Reached from CacheRecordLoadTask.doFinish and from setMetar's main-thread post. The alert
     * report goes to the location's weather right away, while the weather itself is applied on the
     * work thread, which owns the expiry state.
     */
    private fun onCacheRecordLoaded(record: CurrentWeatherRecord?) {
        print(
            "CurrentWeather, clientItem=${location.clientItem}, " +
                    "record.locationId=${record?.locationId}, record.weather.have=${record?.momentWeather?.hasData}"
        )

        location.weather.updateCurrentData(record?.alertReport)
        workThread.post {
            applyRecord(record)
        }
    }

    private fun applyRecord(record: CurrentWeatherRecord?) {
        // Because of the hop to the work thread, a record can arrive after dispose; it is dropped
        // then.
        if (disposed) return

        // A null record clears weatherData and leaves the timer as it was; listeners still get
        // weatherSignal below.
        if (record == null) {
            // Have no weather data for a location
            weatherData.clear()
        } else {
            provider = record.momentWeather.providerId
            weatherData.copyFrom(record.momentWeather)
            record.error?.let { weatherData.setError(it) }
            weatherData.notifyIfChanged()

            forecastInfo = record.momentWeather.link ?: WeatherLink()
            lastUpdateTime = record.timestampMillis
            // Expiry is measured from the new data's update time, so it is recomputed after every
            // applied record.
            scheduleRefresh()
        }

        print("CurrentWeather.mainCacheRecordReady(), weather updated, location=${location.clientItem}")
        weatherSignal.emit(DeltaEvent(Event.changeType(), Any()))
    }

    /**
     * Runs for every cache change. The best record for "current" is fetched asynchronously, and
     * weatherChange then decides whether the change concerns this location.
     */
    private fun weatherChangeListener(event: Event) {
        Clock.mainThread().assertThread()

        val e = event as WeatherCache.WeatherChangeEvent
        val requestId = e.requestId
        if (disposed) return

        if (location.getLocationId() == null) return

        val resolvedId = location.getResolvedId()
        AppSettings
            .requestBestWeather("current") {
                weatherChange(requestId, resolvedId, e, it)
            }
    }

    private fun weatherChange(
        requestId: String?, resolvedId: String?, e: WeatherCache.WeatherChangeEvent,
        cacheRecord: WeatherRecord?
    ) {

        // A change counts only for the "current" request and only when this location's resolved id
        // or the cached record's location id equals the event's. Example: resolvedId A, event B,
        // record location B means a reload; resolvedId A, event B, record null means it is
        // ignored.
        val isMyRequest = (requestId == "current") && (
                resolvedId == e.resolvedId || cacheRecord?.locationId == e.resolvedId
                )
        print("CurrentWeather.weatherChange(), isMyRequest=$isMyRequest, resolvedId=$resolvedId, " +
                "e.resolvedId=${e.resolvedId}, transientId=${cacheRecord?.locationId}, requestId=$requestId"
        );
        if (isMyRequest) loadCacheRecord()
    }

    /**
     * Handles new-load-task events. Each task is cast to ForecastLoadTask, so any other task type
     * throws here. The task is forwarded on taskSignal only when it targets this resolved id, the
     * "current" request and the provider chosen for this location.
     */
    private fun cacheChangeListener(event: Event) {
        Clock.mainThread().assertThread()
        if (disposed) return

        if (location.getLocationId() == null) return

        val e = event as NewTaskEvent

        // Monitor task that are used to receive weather data
        val task = e.task as ForecastLoadTask
        val request = task.request
        val requestId = request.requestId
        val tp = request.clientParam

        val locationId = location.getResolvedId()

        if (request.resolvedId == locationId && requestId == "current" &&
            tp == AppSettings.getProviderIdForLocation(locationId, "current")
        ) {
            val taskEvent = NewTaskEvent(task)
            taskSignal.emit(taskEvent)
        }
    }

    /**
     * The report expires cacheTime seconds after its update time, or 4800 s after it for a network
     * station. Example: a report 1 h old, no network station, extendedInterval false gives (10800
     * − 3600) × 1000 = 7,200,000 ms and a timer delay of 7,201,000 ms. A 5000 s old report from a
     * network station gives a negative timeout and is expired at once.
     */
    private fun scheduleRefresh() {
        workThread.assertThread()
        // State is reset first, so a record with an unset or future update time leaves the weather
        // unexpired with no timer pending.
        setExpired(false)
        refreshTimer.stop()

        val updateTime = weatherData.updateTime.time
        if (TimeUtils.isUnset(updateTime)) return

        val reportAgeSeconds: Long = ((TimeUtils.now() - updateTime) / 1000f).toLong()
        if (reportAgeSeconds < 0) return

        val cacheTime: Long = if (extendedInterval) 8 * 3600L else 3 * 3600L

        val station = location.getResolvedInfo()?.getStation();
        val expiration = if (station != null && station.isNetworkStation()) 4 * 1200L else cacheTime

        val expirationTimeout = (expiration - reportAgeSeconds) * 1000
        if (expirationTimeout < 0) {
            setExpired(true)
            return
        }

        // The extra second makes the timer fire just after the expiry moment rather than exactly
        // on it.
        refreshTimer.setDelay(expirationTimeout + 1000)
        refreshTimer.setRepeatCount(1)
        refreshTimer.start()
    }

    /**
     * Returns an unstarted CompositeTask that the caller must start. A ForecastLoadTask already
     * loading the same abstract id, request, client parameter and geo setting is reused; in that
     * case the cacheTime, ignoreServerCache and manual values set on this request do not reach it.
     */
    fun loadWeatherTask(
        manual: Boolean,
        cacheTime: Long,
        ignoreServerCache: Boolean
    ): Task2 {
        Clock.mainThread().assertThread()
        val request = createRequest()
        request.cacheTime = cacheTime
        request.setIgnoreServerCache(ignoreServerCache)
        request.expired = manual

        // Check for the running tasks
        var task = AppSettings.findLoadingTask(
            request.abstractId, "current", request.clientParam, location.weather.geoLookupEnabled
        )
        if (task == null) {
            print("CurrentWeather.loadWeatherTask(), new task")
            task = ForecastLoadTask(request)
            task.setGeoLookupEnabled(location.weather.geoLookupEnabled)
        } else {
            if (manual) {
                print("CurrentWeather, manual weather update skipped because the task is already running, request=${request}");
            }
            print("CurrentWeather.loadWeatherTask(), existing task picked")
        }

        val group = CompositeTask()
        group.add(task)

        return group
    }

    /**
     * Reloads the cached record and gives the presenter a fresh request; createRequest throws if
     * the location has no id yet.
     */
    fun onLocationChange() {
        val info = location.getInfo()
        print("CurrentWeather.locationChange(), name=" + info?.name)
        Clock.mainThread().assertThread()
        val request = createRequest()
        loadCacheRecord()
        presenter.setRequest2(request)
    }

    /**
     * The presenter runs only while the weather is visible; repeated values are ignored.
     */
    fun setVisible(value: Boolean) {
        workThread.assertThread()
        if (visible == value) return
        visible = value
        presenter.setRunningAsync(value)
    }

    /**
     * The METAR is loaded into a CurrentWeatherRecord for this location's info id and goes down
     * the same path as a cache record, posted to the main thread.
     */
    fun setMetar(value: JsonObject?) {
        if (metar == value) return
        metar = value

        val record = CurrentWeatherRecord(location.requireInfo().id, "current", "metar")
        record.loadWeather(value)

        Clock.mainThread().post {
            onCacheRecordLoaded(record)
        }
    }

    /**
     * The value is stored only when the location has an id; otherwise it is dropped rather than
     * kept for later. The delay travels as the request's timestamp.
     */
    fun setUpdateDelay(value: Long) {
        if (updateDelay == value) return
        if (location.getLocationId() == null) return

        updateDelay = value
        val request = createRequest()
        presenter.setRequest2(request)
    }

    /**
     * Each real change emits weatherSignal; setting the same value emits nothing.
     */
    fun setExpired(value: Boolean) {
        workThread.assertThread()
        if (expired == value) return
        expired = value
        weatherSignal.emit(DeltaEvent(Event.changeType(), Any()))
    }

    fun setTransientId(value: String?) {
        Clock.mainThread().assertThread()

        if (transientId == value) return
        transientId = value

        loadCacheRecord()
        val request = createRequest()
        presenter.setRequest2(request)
    }

    /**
     * Throws IllegalStateException when the location has no id, which is why refresh,
     * setUpdateDelay and the event handlers check getLocationId before reaching it.
     */
    fun createRequest(): WeatherRequest {
        Clock.mainThread().assertThread()
        val locationId = location.getLocationId() ?: throw java.lang.IllegalStateException("locationId is null")
        val request = AppSettings.createRequestWithOverride(locationId, "current", transientId)
        request.timestamp = updateDelay
        request.clientItem = location.clientItem

        return request
    }

    /**
     * The work-thread side stops the timer and the presenter at once. Subscriptions and the
     * pending cache load belong to the main thread and are released there by a post.
     */
    fun dispose() {
        workThread.assertThread()
        disposed = true
        refreshTimer.stop()
        refreshTimer.tickEvent.unsubscribe(timerListener)
        presenter.dispose()
        Clock.mainThread().post {
            loadCacheTask?.cancel()
            loadCacheTask = null

            AppSettings.taskEvents.unsubscribe(newTaskListener)
            AppSettings.getWeatherStore().getChangeSignal().unsubscribe(cacheWeatherListener)
            AppSettings.changedEvents.unsubscribe(refreshListener)
        }
    }

    private fun loadCacheRecord() {
        val info = location.getInfo()
        print("CurrentWeather.loadCacheRecord(), location=" +
            info?.name + ", clientItem=" + location.clientItem)

        Clock.mainThread().assertThread()
        val task: CacheRecordLoadTask = CacheRecordLoadTask(this)
        task.setOnFinishCallbackFun {
            loadCacheTask = null
        }
        // The old task is cancelled before the new one is stored. If cancelling runs the old
        // task's finish callback, it clears the field before the new task is kept, not after.
        loadCacheTask?.cancel()
        loadCacheTask = task
        task.start()
    }

    /**
     * Handles AppSettings change events. It reloads the cache record, starts a non-manual network
     * load that may reuse a running one, and resets the presenter's request.
     */
    private fun refresh() {
        Clock.mainThread().assertThread()
        if (location.getLocationId() == null) return

        val request = createRequest()
        loadCacheRecord()
        loadWeatherTask(false, -1, false).start()
        presenter.setRequest2(request)
    }

    /**
     * isExpired asserts the work thread, so toString must be called there too.
     */
    override fun toString(): String {
        return (
                "provider=${provider}\n" +
                "expired=${isExpired()}\n${weatherData}")
    }

    /**
     * Loads this location's cached record with the host's request and delivers it in doFinish.
     * checkNotNull makes doInit throw when the resolved id is missing.
     */
    class CacheRecordLoadTask(private val host: CurrentWeather) : CompositeTask() {
        private var record: CurrentWeatherRecord? = null

        override fun doInit() {
            super.doInit()
            checkNotNull(host.location.getResolvedId())

            // With a METAR set, no child is added and doFinish delivers nothing, so the METAR
            // record stays in place.
            if (host.getMetar() != null) {
                return
            }

            val request = host.createRequest()
            val loadTask = WeatherCacheLoadTask(request)
            loadTask.setGeoLookupEnabled(host.location.weather.geoLookupEnabled)
            loadTask.setOnFinishCallbackFun {
                // Stores a clone of the loaded record. It is null when the cache has none, which
                // applyRecord turns into cleared weather.
                record = loadTask.getRecord()?.clone() as CurrentWeatherRecord?
            }

            add(loadTask)
        }

        override fun doFinish(e: TaskEvent) {
            if (host.getMetar() != null) return

            host.onCacheRecordLoaded(record)
        }
    }

    companion object
}
