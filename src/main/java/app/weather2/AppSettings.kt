/*
 * Keeps the weather provider choices for the "current", "forecast" and "nowcasting" request ids,
 * builds WeatherRequest objects for locations, and tracks the forecast load tasks and download
 * results. A location's provider comes first when resolving one, then the user's choice for the
 * request id, then the home or built-in defaults; at locations not flagged isSpecialLandscapeC, a
 * forecast from "nws" becomes "yrno". Changes to the choices, to locationSource or to the alert
 * settings call markDirty and then flushDirty, which emits changedEvents once per dirty period so
 * listeners can save. saveState and restoreState read and write the same JSON keys for the two
 * choices, the first-home providers and the alerts. Download results go to onLoadTaskResult, which
 * validates them, passes them to the weather cache and records successes so repeats within a
 * minute can be reported.
 */
package app.weather2

import app.weather2.ForecastLoadTask
import app.analytics.Logger
import app.json.JsonUtils
import app.location2.GeoIdUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherStation
import app.model.StoreConfig
import app.time.TimeUtils
import runtime.Clock
import debug.DebugFlags
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.file.StorageRoots
import rs.core.print
import rs.core.severe
import rs.core.task.NewTaskEvent
import rs.core.task.TaskEvent
import serial.JsonElements
import url.UrlParser
import url.UrlUtils
import weather2.WeatherCache
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object AppSettings {
    @JvmField
    var verbose: Boolean = false
    @JvmField
    var fallbackEnabled: Boolean = false
    /**
     * Set by markDirty and cleared by flushDirty, so several markDirty calls before one flush give
     * only one changedEvents emission.
     */
    private var dirty: Boolean = false

    /**
     * A null choice means "default": setSelectedProvider stores "default" as null and restoreState
     * stores "" as null, and resolution then falls through to the fallback provider.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Assigned by restoreState or createFirstHomeProviders and saved under the
     * "firstHomeProviders" key.
     */
    var firstHomeProviders: HomeProviderSettings? = null
        private set

    /**
     * Emits a NewTaskEvent for each task passed to addLoadingTask.
     */
    var taskEvents: FunctionSignal = FunctionSignal()
        private set
    @JvmField
    var changedEvents: FunctionSignal = FunctionSignal()
    @JvmField
    var finishEvents: FunctionSignal = FunctionSignal()

    /**
     * Filled by addLoadingTask, emptied by onWeatherTaskFinish and searched by findLoadingTask.
     */
    private val loadingTasks: MutableList<ForecastLoadTask> = java.util.ArrayList()
    /**
     * Must be declared before weatherStore, because object properties initialise in order and the
     * cache is built from this path.
     */
    val dataDir: String = StorageRoots.cacheRootPath() + "/weather"
    private val weatherStore: WeatherCache = WeatherCache(dataDir)
    @JvmField
    val locationSource: UserWeather = UserWeather()
    /**
     * Returned by getDefaultProviderId, which resolveProviderForLocation uses for forecasts at
     * special landscape locations.
     */
    private var defaultProviderId: String = "nws"
    /**
     * Successful loads from the last minute, keyed by the URL without its citem parameter;
     * checkDuplicateRequest prunes entries older than 60000 ms.
     */
    private val recentLoads: ArrayList<AppSettings.RecentLoad> = java.util.ArrayList()
    /**
     * Used only by clearPending.
     */
    private val pendingQueue: WeatherHost = WeatherHost()
    /**
     * Read and written only through getRefreshInterval and setRefreshInterval.
     */
    private var refreshInterval: Long = 30000L

    /**
     * Casts each event to UserWeather, so any other event type throws. A location change asks the
     * weather cache to validate and then announces the change.
     */
    private val locationListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            onChanged(event as UserWeather)
        }

        fun onChanged(location: UserWeather) {
            getWeatherStore().scheduleValidate()
            markDirty()
            flushDirty()
        }
    }

    /**
     * Runs when the alert settings change; like a provider change, it marks dirty and flushes at
     * once.
     */
    private fun onAlertInfosChange() {
        markDirty()
        flushDirty()
    }

    /**
     * Its alerts are loaded by restoreState and written by saveState next to the provider choices.
     */
    private val settings: WeatherAlertManager = WeatherAlertManager()
    @JvmField
    val allProviderIds: Array<String> = arrayOf<String>("metar", "rallelix-nowcasting", "rallelix", "yrno", "owm")

    @JvmField
    val fallbackProviderIds: Array<String> = arrayOf<String>("yrno", "rallelix", "owm")
    @JvmField
    val forecastProviderIds: Array<String> = arrayOf<String>("yrno", "rallelix", "owm")

    /**
     * Registers both listeners once, when the object is first used, so later location or alert
     * changes reach changedEvents.
     */
    init {
        locationSource.changeEvent.addListenerNow(locationListener)
        settings.changeEvent.add(::onAlertInfosChange)
    }

    @JvmStatic
    fun hasLoadingTask(abstractId: String, requestId: String, currentTimeout: String?, forceDownload: Boolean): Boolean {
        Clock.threadChecker().check()
        return findLoadingTask(abstractId, requestId, currentTimeout, forceDownload) != null
    }

    /**
     * Both name tables are built on first use by the functions below.
     */
    private val providerNames: HashMap<String, String> by lazy { buildProviderNames() }

    private val providerShortNames: HashMap<String, String> by lazy { buildProviderShortNames() }

    /**
     * getProviderName returns null for any id not in this table.
     */
    private fun buildProviderNames(): HashMap<String, String> {
        val map: java.util.HashMap<String, String> = java.util.HashMap()
        map.put("metar", "METAR")
        map.put("yrno", "met.no")
        map.put("owm", "Open Weather Map")
        map.put("nws", "National Weather Service")
        map.put("rallelix", "Rallelix")
        map.put("rallelix-nowcasting", "Nowcasting")
        return map
    }

    /**
     * Only "owm" and "nws" have short names; getProviderShortName uses the full name for the rest,
     * so "yrno" gives "met.no".
     */
    private fun buildProviderShortNames(): HashMap<String, String> {
        val map: java.util.HashMap<String, String> = java.util.HashMap()
        map.put("owm", "OWM")
        map.put("nws", "NWS")
        return map
    }

    @JvmStatic
    fun getFallbackProvider(requestId: String): String {
        if (fallbackEnabled) {
            firstHomeProviders?.getProviderId(requestId)?.let { return it }
        }
        return getDefaultProvider(requestId)
    }

    @JvmStatic
    fun getRequestProvider(requestId: String): String {
        Clock.threadChecker().check()
        val provider: String? = getProviderIdForRequest(requestId)
        return provider ?: getFallbackProvider(requestId)
    }

    @JvmStatic
    fun setSelectedProvider(requestId: String, inputId: String) {
        // Checked before the thread check, so an empty id fails with IllegalArgumentException on
        // any thread.
        require(inputId != "") { "id cannot be an empty String" }
        var providerId: String? = inputId
        if (inputId == "default" || inputId == "") {
            providerId = null
        }
        Clock.threadChecker().check()
        if (requestId == "current") {
            if (currentProviderId == providerId) {
                return
            }
            currentProviderId = providerId
        } else if (requestId == "forecast") {
            if (forecastProviderId == providerId) {
                return
            }
            forecastProviderId = providerId
        } else {
            throw IllegalArgumentException("Unexpected requestId=${requestId}")
        }
        markDirty()
        flushDirty()
    }

    // In debug builds, forecast responses are also checked for unknown cloud and precipitation values.
    private fun validateResponse(r: WeatherDownloadTask): Boolean {
        if (!r.isSuccess) {
            return true
        }
        val json: kotlinx.serialization.json.JsonElement = checkNotNull(r.responseJson)
        val responseJsonObj: kotlinx.serialization.json.JsonObject = JsonElements.asObject(json)
        val weather: kotlinx.serialization.json.JsonObject? = JsonUtils.getObject(responseJsonObj, "weather")
        if (weather == null) {
            val logger = Logger
            logger.setStringKey("json", responseJsonObj.toString())
            logger.setStringKey("response.data", r.responseData)
            logger.setStringKey("url", r.url)
            val e: IllegalStateException = java.lang.IllegalStateException("weather is null")
            if (DebugFlags.isDebug) {
                throw e
            }
            logger.recordException(e)
            return false
        }

        val url: String = r.url
        // Forecasts with no intervals or no "interval" array skip the check.
        if (DebugFlags.isDebug && "forecast" == r.request.requestId) {

            val intervals: kotlinx.serialization.json.JsonObject? = JsonUtils.getObject(weather, "intervals")
            val items: kotlinx.serialization.json.JsonArray? = JsonUtils.getArray(intervals, "interval")
            if (items != null) {
                val n: Int = items.size
                var i: Int = 0
                while (i < n) {
                    // The cast throws if an array entry is not a JSON object.
                    val interval: kotlinx.serialization.json.JsonObject = items.get(i) as kotlinx.serialization.json.JsonObject
                    val sky: kotlinx.serialization.json.JsonObject? = JsonUtils.getObject(interval, "sky/clouds")
                    val cloudValue: String? = JsonUtils.getString(sky, "value")
                    // The allowed cloud values are clear, fair, partlyCloudy, mostlyCloudy and
                    // overcast; a missing value passes.
                    if (cloudValue != null &&
                            (cloudValue != "clear")
                            && (cloudValue != "fair")
                            && (cloudValue != "partlyCloudy")
                            && (cloudValue != "mostlyCloudy")
                            && (cloudValue != "overcast")) {
                        throw RuntimeException("unexpected cloud value, value=\"" + cloudValue + "\"" +
                            "\nurl=" + url)
                    }
                    val precipitation: kotlinx.serialization.json.JsonObject? = JsonUtils.getObject(interval, "sky/precipitation")
                    // The index must be advanced before continue, or the loop would repeat this
                    // interval forever.
                    if (precipitation == null) {
                        i++
                        continue
                    }
                    val intensity: String? = JsonUtils.getString(precipitation, "intensity")
                    // The allowed intensities are unknown, heavy, regular and light; a missing
                    // intensity passes.
                    if (intensity != null && intensity != "unknown"
                            && intensity != "heavy" && intensity != "regular"
                            && intensity != "light") {
                        throw RuntimeException("unexpected intensity value, value=\"" + intensity + "\"" +
                            "\nurl=" + url)
                    }

                    i++
                }
            }
        }
        return true
    }

    // Reports a request that repeats a successful one made less than a minute ago.
    private fun checkDuplicateRequest(urnString: String) {

        // The citem parameter is split off and the key compared without it, so two requests that
        // differ only in citem count as repeats.
        val citem: String = UrlUtils.getParameter(urnString, "citem")
        val urn: String = UrlParser.removeParameter(UrlParser.parse(urnString), "citem")
        val gmtNow: Long = TimeUtils.getCurrentTime()
        val iter: kotlin.collections.MutableIterator<AppSettings.RecentLoad> = recentLoads.iterator()

        while (iter.hasNext()) {
            val load: AppSettings.RecentLoad = iter.next()
            // Example: an entry loaded 30000 ms ago is kept and compared, while one from 61000 ms
            // ago is removed. Records are added only by onLoadTaskResult, not here.
            val elapsed: Long = gmtNow - load.timestamp
            if (elapsed > 60000L) {
                iter.remove()
                continue
            }

            if (urn == load.url) {
                // URLs containing "manual" are never reported as duplicates.
                if (urn.indexOf("manual") == -1) {
                    val logger = Logger
                    logger.setStringKey("prev.timestamp", TimeUtils.format(load.timestamp))
                    logger.setStringKey("prev.url", load.url.toString())
                    logger.setStringKey("prev.citem", load.citem.toString())
                    logger.setStringKey("url", urn)
                    logger.setStringKey("citem", citem)
                    logger.setStringKey("gmtNow", TimeUtils.format(gmtNow))
                    val e: IllegalStateException = java.lang.IllegalStateException("WeatherManager duplicate successful requests within 1 minute")
                    logger.recordException(e)
                }
            }
        }
    }

    /**
     * Index -1 means no geo location is left and gives null at once. Otherwise the index must be
     * within the watcher's ids. The id's cached record is loaded, and GeoFinishListener receives
     * the task, location info, callback, request id and index to decide the result.
     */
    private fun searchLocationAt(requestId: String, index: Int, callback: (WeatherRecord?) -> Unit) {
        Clock.threadChecker().check()
        val ids: List<String> = StoreConfig.repository.geoLocationWatcher.ids()
        if (index == -1) {
            callback.invoke(null)
            return
        }
        val oldLocationId: String = ids.get(index)
        val info: LocationInfo? = LocationCache.findInfo(oldLocationId)
        // A location with no cached info gives null and stops the search.
        if (info == null) {
            callback.invoke(null)
            return
        }
        print("take oldLocationId=" + oldLocationId + ", " + info.name + " for index=" + index + ", requestId=" + requestId)
        val request: WeatherRequest = createRequest(oldLocationId, requestId)

        val task: WeatherCacheLoadTask = WeatherCacheLoadTask(request)
        task.onFinishCallback = GeoFinishListener(task, info, callback, requestId, index)
        task.start()
    }

    private fun invokeCallback(callback: (WeatherRecord?) -> Unit, r: WeatherRecord?) {
        callback.invoke(r)
    }

    @JvmStatic
    fun getWeatherStore(): WeatherCache {
        Clock.threadChecker().check()
        return weatherStore
    }

    @JvmStatic
    fun getProviderId(requestId: String): String? = getProviderIdForRequest(requestId)

    /**
     * Returns the stored user choice, which is null when the default is selected.
     */
    fun getProviderIdForRequest(requestId: String): String? {
        Clock.threadChecker().check()
        // Throws for any other requestId; "nowcasting" is always served by "rallelix-nowcasting".
        if (requestId == "current") {
            return currentProviderId
        } else if (requestId == "forecast") {
            return forecastProviderId
        } else if (requestId == "nowcasting") {
            return "rallelix-nowcasting"
        }
        throw IllegalArgumentException("Unexpected requestId=${requestId}")
    }

    @JvmStatic
    fun getProviderName(id: String): String? {
        return providerNames.get(id)
    }

    @JvmStatic
    fun getProviderNameFor(requestId: String, id: String?): String? {
        if (id != null) {
            getProviderName(id)?.let { return it }
        }
        return getProviderName(getDefaultProvider(requestId))
    }

    @JvmStatic
    fun getProviderShortName(id: String): String? {
        return providerShortNames.get(id) ?: getProviderName(id)
    }

    fun getRefreshInterval(): Long {
        return refreshInterval
    }

    fun getDefaultProviderId(): String {
        Clock.threadChecker().check()
        return defaultProviderId
    }

    /**
     * The order is needed: cancelled and invalid results stop before the cache sees them, and the
     * recent-load record is updated only after the cache has the result. A success adds a record;
     * an error removes every record with the same key so a retry is not reported as a duplicate. A
     * result that is neither changes nothing.
     */
    fun onLoadTaskResult(task: WeatherDownloadTask) {
        if (task.isCancelled) {
            return
        }
        if (!validateResponse(task)) {
            return
        }

        getWeatherStore().onWeatherTaskFinished(task)

        val urn: String = task.url
        val citem: String = UrlUtils.getParameter(urn, "citem")
        val urnKey: String = UrlParser.removeParameter(UrlParser.parse(urn), "citem")
        if (task.isSuccess) {
            val load: AppSettings.RecentLoad = AppSettings.RecentLoad()
            load.timestamp = TimeUtils.getCurrentTime()
            load.url = urnKey
            load.citem = citem

            recentLoads.add(load)
        } else if (task.error != null) {
            val iter: kotlin.collections.MutableIterator<AppSettings.RecentLoad> = recentLoads.iterator()

            while (iter.hasNext()) {
                val load: AppSettings.RecentLoad = iter.next()
                if (urnKey == load.url) {
                    iter.remove()
                }
            }
        }

    }

    /**
     * Only checks the URL against recent successful loads; onTaskStart calls it too.
     */
    fun onTaskCompleted(task: WeatherDownloadTask) {
        checkDuplicateRequest(task.url)
    }

    /**
     * A task missing from loadingTasks is logged as severe but still handled. Cancelled tasks are
     * removed without emitting; tasks with an error are printed and still emitted on finishEvents.
     */
    fun onWeatherTaskFinish(e: TaskEvent) {
        Clock.threadChecker().check()
        val task: ForecastLoadTask = e.task as ForecastLoadTask
        val index: Int = loadingTasks.indexOf(task)
        if (index != -1) {
            loadingTasks.removeAt(index)
        } else {
            severe("WeatherManager.onWeatherTaskFinish(), index not found")
        }

        if (task.isCancelled) {
            return
        }

        if (task.error != null) {
            print("WeatherManager.onWeatherTaskFinish(), error...\n${task.error}")
        }
        finishEvents.emit(e)
    }

    /**
     * The task is added before the event is emitted, so listeners can already find it with
     * findLoadingTask.
     */
    fun addLoadingTask(task: ForecastLoadTask) {
        Clock.threadChecker().check()
        loadingTasks.add(task)
        val e: NewTaskEvent = NewTaskEvent(task)
        taskEvents.emit(e)
    }

    fun markDirty() {
        dirty = true
    }

    /**
     * Counts only the user's choice and, with fallbackEnabled, the home providers; the built-in
     * defaults do not count, so with neither this returns false. Unknown request ids throw.
     */
    fun hasProviderFor(requestId: String): Boolean {
        var provider: String? = getProviderIdForRequest(requestId)
        if (provider == null && fallbackEnabled) {
            provider = firstHomeProviders?.getProviderId(requestId)
        }
        return provider != null
    }

    /**
     * Empty strings are read as "default" (null). It does not mark dirty or emit changedEvents.
     */
    fun restoreState(root: JsonObject?) {
        var value: String? = JsonUtils.getString(root, "currentProviderId")
        if (value == "") {
            value = null
        }
        currentProviderId = value

        value = JsonUtils.getString(root, "forecastProviderId")
        if (value == "") {
            value = null
        }
        forecastProviderId = value

        firstHomeProviders = HomeProviderSettings.create(this, JsonUtils.getObject(root, "firstHomeProviders"))
        settings.loadAlerts(root)
    }

    /**
     * Throws when the id does not resolve or its location info is not cached; otherwise the
     * location server's provider wins over getRequestProvider.
     */
    fun getLocationProvider(id: String?, requestId: String): String {
        Clock.threadChecker().check()
        val actualId: String = checkNotNull(StoreConfig.repository.resolveId(id))
        val info: LocationInfo? = LocationCache.findInfo(actualId)
        if (info == null) {
            throw IllegalStateException("${actualId} not found in LocationInfoCache")
        }
        return info.requireServer().getProviderId(requestId) ?: getRequestProvider(requestId)
    }

    /**
     * Unlike getLocationProvider, a missing location info does not throw here; that step is
     * skipped. Example: for "forecast" with no location or user choice, where the server gives
     * "nws" and the location is not special landscape, the result is "yrno".
     */
    fun resolveProviderForLocation(id: String?, requestId: String): String {
        Clock.threadChecker().check()
        val resolvedId: String = checkNotNull(StoreConfig.repository.resolveId(id))
        val info: LocationInfo? = LocationCache.findInfo(resolvedId)

        var providerId: String? = getProviderIdForLocation(id, requestId)
        if (providerId == null) {
            providerId = getProviderIdForRequest(requestId)
        }
        if (providerId == null) {
            providerId = info?.requireServer()?.getProviderId(requestId)
        }
        val isLandscapeC: Boolean = info?.isSpecialLandscapeC ?: false
        // Special landscape forecasts with no provider so far take defaultProviderId ("nws"), and
        // the check below keeps it.
        if (providerId == null && requestId == "forecast" && isLandscapeC) {
            providerId = getDefaultProviderId()
        }
        if (providerId == null) {
            providerId = getRequestProvider(requestId)
        }
        if (requestId == "forecast" && providerId == "nws" && !isLandscapeC) {
            return "yrno"
        } else {
            return providerId
        }
    }

    /**
     * No dirty mark and no event: the interval is not part of saveState.
     */
    fun setRefreshInterval(interval: Long) {
        Clock.threadChecker().check()
        if (refreshInterval == interval) {
            return
        }

        refreshInterval = interval
    }

    fun clearPending() {
        pendingQueue.subscribe()
    }

    /**
     * Uses the key names that restoreState reads; the nested object is written only when
     * firstHomeProviders exists.
     */
    fun saveState(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putString(parent, "currentProviderId", currentProviderId)
        JsonUtils.putString(parent, "forecastProviderId", forecastProviderId)
        val obj: HomeProviderSettings? = firstHomeProviders
        if (obj != null) {
            val map: LinkedHashMap<String, JsonElement> = java.util.LinkedHashMap()
            JsonUtils.putObject(parent, "firstHomeProviders", JsonObject(map))
            obj.fillMap(map)
        }
        settings.writeTo(parent)

    }

    /**
     * Clearing dirty before emitting means a listener that calls markDirty starts a new dirty
     * period instead of being lost.
     */
    fun flushDirty() {
        if (!dirty) {
            return
        }
        dirty = false
        changedEvents.emit(null)
    }

    /**
     * Replaces any existing home settings and marks dirty but does not flush, so changedEvents
     * waits for the next flushDirty.
     */
    fun createFirstHomeProviders(homeId: String?): HomeProviderSettings {
        val result: HomeProviderSettings = HomeProviderSettings(this, homeId)
            firstHomeProviders = result
            markDirty()
            return result
    }


    fun createRequest(location: String?, requestId: String?): WeatherRequest {
        Clock.threadChecker().check()
        return createRequestWithOverride(location, requestId, null)
    }

    /**
     * Checks run in order: null location, a location that is empty after
     * GeoIdUtils.requireStrippedId, null request id, and then a request id other than current,
     * forecast or nowcasting. The override wins; otherwise the location's provider is used, which
     * may be null. For "current" requests, params starts as an empty map, and stationId is taken
     * from the location's station, or null when it has none.
     */
    fun createRequestWithOverride(locationId: String?, requestId: String?, providerIdOverride: String?): WeatherRequest {
        Clock.threadChecker().check()
        if (locationId == null) {
            throw java.lang.IllegalArgumentException("locationId is null")
        }
        if (GeoIdUtils.requireStrippedId(locationId) == "") {
            throw java.lang.IllegalArgumentException("locationId is an empty string")
        }
        if (requestId == null) {
            throw java.lang.IllegalArgumentException("requestId is null")
        }
        if (("current" != requestId) && ("forecast" != requestId) && ("nowcasting" != requestId)) {
            throw java.lang.IllegalArgumentException("Unexpected requestId=${requestId}")
        }
        val resolvedId: String = checkNotNull(StoreConfig.repository.resolveId(locationId))
        var provider: String? = providerIdOverride
        if (provider == null) {
            provider = getProviderIdForLocation(locationId, requestId)
        }
        val result: WeatherRequest = WeatherRequest(locationId, requestId, provider)
        if ("current" == requestId) {
            result.params = java.util.HashMap()
            val srcLocationId: String? = StoreConfig.repository.resolveId(resolvedId)
            if (srcLocationId != null) {
                // An id that resolves but has no cached info throws here.
                val info: LocationInfo = LocationCache.findInfo(srcLocationId) ?: throw IllegalStateException("${srcLocationId} not found in LocationInfoCache")
                val station: WeatherStation? = info.getStation()
                result.stationId = station?.id
            }
        }
        return result
    }

    /**
     * Gives null when geo location is disabled. With no visited geo locations, the home location's
     * cached weather is loaded and HomeResolveListener answers. Otherwise the search starts at the
     * last id, so three ids start at index 2.
     */
    fun requestBestWeather(requestId: String, callback: (WeatherRecord?) -> Unit) {
        Clock.threadChecker().check()
        if (!StoreConfig.repository.isGeoLocationEnabled) {
            callback.invoke(null)
            return
        }

        val ids: List<String> = StoreConfig.repository.geoLocationWatcher.ids()
        if (ids.size == 0) {
            val request: WeatherRequest = createRequest(StoreConfig.repository.getHomeLocationId(), requestId)
            if (verbose) {
                print("No geo-locations found, looking for resolved home weather, request...\n${request}" )
            }
            val task: WeatherCacheLoadTask = WeatherCacheLoadTask(request)
            task.onFinishCallback = HomeResolveListener(task, callback)
            task.start()
            return
        }

        if (verbose) {
            val homeId: String? = StoreConfig.repository.getFixedHomeId()
            val homeLocationId: String? = StoreConfig.repository.getHomeLocationId()
            val homeId2: String = checkNotNull(StoreConfig.repository.getHomeLocationId())
            val homeInfo: LocationInfo = LocationCache.requireInfo(homeId2)
            print("Start searching for best weather in visited geo-locations, requestId=" + requestId +
                ", homeId=" + homeId + "/" + homeLocationId +
                " " + homeInfo.name + "...")
        }

        val index:Int = ids.size - 1
        searchLocationAt(requestId, index) { r -> invokeCallback(callback, r) }
    }

    /**
     * Gives null for unknown locations. "#home" with a station asks for "current" from the
     * location's own provider, with no fallback. Otherwise the location's provider, else the
     * request provider when hasProviderFor is true, and forecasts from "nws" become "yrno" unless
     * the location is special landscape.
     */
    fun getProviderIdForLocation(id: String?, requestId: String): String? {
        Clock.threadChecker().check()
        val actualId:String? = StoreConfig.repository.resolveId(id)
        val info:LocationInfo? = LocationCache.findInfo(actualId)
        if (info == null) {
            return null
        }
        if (id=="#home" && requestId == "current" && info.getStation() != null) {
            return info.getProviderId("current")
        }
        var providerId: String? = info.getProviderId(requestId)
        if (providerId == null && hasProviderFor(requestId)) {
            providerId = getRequestProvider(requestId)
        }
        if (requestId == "forecast" && providerId == "nws" && !info.isSpecialLandscapeC) {
            return "yrno"
        } else {
            return providerId
        }
    }

    /**
     * A linear scan that returns the first task matching the resolved id, request id, client
     * parameter and forceDownload flag, or null.
     */
    fun findLoadingTask(abstractId: String, requestId: String, request: String?, forceDownload: Boolean): ForecastLoadTask? {
        val id: String? = StoreConfig.repository.resolveId(abstractId)
        Clock.threadChecker().check()
        loadingTasks.forEach { task ->
            val taskRequest: WeatherRequest = task.request
            if (taskRequest.resolvedId == id && taskRequest.requestId == requestId
                    && request == taskRequest.clientParam
                    && task.forceDownload == forceDownload) {
                return task
            }
        }
        return null
    }

    /**
     * Every id other than "current", including unknown ones, gives "yrno".
     */
    fun getDefaultProvider(requestId: String): String {
        if (requestId == "current") {
            return "metar"
        } else {
            return "yrno"
        }
    }

    fun getSettings(): WeatherAlertManager {
        return settings
    }

    // The names the weather tasks, the host and the settings screens use for the members above.

    /** The weather cache's save tasks, as each starts (TaskEvent). */
    val onSaveStart: FunctionSignal
        get() = weatherStore.taskStartSignal

    /** A provider choice changed: saved and announced at once. */
    fun onChange() {
        markDirty()
        flushDirty()
    }

    @JvmField
    var visitedLocationsDebug: Boolean = false

    // The names the weather screens and the location weather use.

    fun setSetting(requestId: String, providerId: String?) = setSelectedProvider(requestId, providerId ?: "default")

    /** Weather of a visited geo location is used only this near home (metres). */
    fun getMaxDistance(): Double = MAX_GEO_WEATHER_DISTANCE_METERS

    /** Goes on with the next older visited geo location (index), as requestBestWeather began. */
    fun resolveGeo(requestId: String, index: Int, callback: (WeatherRecord?) -> Unit) = searchLocationAt(requestId, index, callback)

    /**
     * As a compile-time constant it is usable by getMaxDistance, above it, regardless of
     * initialisation order.
     */
    private const val MAX_GEO_WEATHER_DISTANCE_METERS = 50000.0

    /** The providers of the first home, made for it when none are kept yet. */
    fun findProviders(homeId: String?): HomeProviderSettings? = firstHomeProviders ?: createFirstHomeProviders(homeId)

    /** A download starts: a repeat of a successful one within a minute is reported. */
    fun onTaskStart(task: WeatherDownloadTask) = onTaskCompleted(task)

    /**
     * One successful load; url holds the key without citem, and timestamp comes from
     * TimeUtils.getCurrentTime.
     */
    class RecentLoad {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }
}
