/*
 * Loads the list of stations near a latitude and longitude taken from the controller arguments,
 * and fetches current weather for single rows when asked. loadStations cancels any earlier
 * download and then either requests the station JSON or falls back to the current location's
 * station. loadListener then rebuilds items with that station first and notifies changeListener.
 * requestWeatherIfNeeded leads to loadWeather, which starts a WeatherDownloadTask tracked in
 * pendingRequests; on finish, applyWeather writes temperature, icon and data age into the row,
 * caches the result by station id and calls itemListener.
 */
package app.weather.settings

import app.json.JsonDownloadTask
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherStation
import app.time.TimeFormat
import app.time.TimeUtils
import app.weather2.WeatherDownloadTask
import app.weather2.WeatherFormatter
import app.weather2.WeatherIconCodes
import app.weather2.WeatherIconPicker
import app.weather2.WeatherRequest
import app.weather2.WeatherState
import loading.LoadState
import text.StringUtils
import app.analytics.Logger
import rs.core.debug
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import serial.JsonElements
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import controller.ControllerArguments
import callback.BooleanCallback
import callback.Callback2

/**
 * [StationListController] loads the nearby station list and fetches per-row weather.
 */
class StationListController(private val arguments: ControllerArguments) {

    /**
     * Held so a new loadStations call can cancel it and so loadListener can read the finished
     * task's error and JSON.
     */
    private var loadTask: JsonDownloadTask? = null
    private var loading = false
    private var selectionChanged = false

    /** Fired when a single [StationItem] changed (weather loaded or selection switched). */
    var itemListener: BooleanCallback? = null

    /** Fired when the list itself was rebuilt (loading state changed, station set changed). */
    var changeListener: Callback2? = null

    /** When set, weather is requested only while no other request is cached or pending. */
    var weatherOnDemand = false

    val items: MutableList<StationItem> = ArrayList()
    private val weatherPayload = WeatherState()
    private val weatherParser = WeatherIconPicker()
    /**
     * Keyed by item id, or by an empty string when the id is null; an entry means a request is in
     * flight and blocks a second one for the same id.
     */
    private val pendingRequests = HashMap<String, WeatherDownloadTask>()
    /**
     * Holds failures too, as an entry with null text and the unsupported icon, so a failed station
     * is not requested again.
     */
    private var weatherCache = LinkedHashMap<String?, LabeledIcon>()
    private var selectedStationId = ""

    var loadState = LoadState.DEFAULT

    /**
     * selectedStationId starts empty, so any non-empty current station id marks the selection as
     * changed; items is still empty here, so no rows are touched.
     */
    init {
        setSelectedStationId(getLocation().getStation()?.id ?: "")
        print("StationListController", "init: selectedStationId=$selectedStationId")
    }

    fun clearListeners() {
        changeListener = null
        itemListener = null
    }

    fun getSelectedStationId(): String {
        return selectedStationId
    }

    /**
     * Starts a weather request for [item] unless its weather is cached or already loading.
     */
    fun requestWeatherIfNeeded(item: StationItem) {
        if (weatherCache.containsKey(item.id)) return
        if (pendingRequests.containsKey(item.id)) return
        if (weatherOnDemand) {
            // In this mode a request starts only while nothing is cached or pending, so with the
            // shown code only the first requested item ever gets weather.
            if (weatherCache.isNotEmpty() || pendingRequests.isNotEmpty()) {
                return
            }
        }
        loadWeather(item)
    }

    private fun applyWeather(
        clientParam: String?,
        stationId: String?,
        weather: JsonObject?
    ) {
        // Falls back to the first row when clientParam is empty; the only caller returns early on
        // an empty list, so items[0] exists.
        var target = items[0]
        if (!clientParam.isNullOrEmpty()) {
            val found = items.firstOrNull { it.id == stationId }
            if (found != null) target = found
        }
        val details = LabeledIcon()
        details.text = null
        details.icon = WeatherIconCodes.unsupported
        if (weather != null) {
            weatherPayload.updateFrom(weather)
            details.text = WeatherFormatter.formatAirTemperature(weatherPayload, false)
            val isNight = this.isNight
            details.icon = weatherParser.iconCodeForDisplay(weatherPayload, isNight)
            val updateTimeMilliseconds = weatherPayload.updateTime.time
            // A zero update time is logged and leaves description and isPrimary unchanged, while
            // text and icon are still applied.
            if (updateTimeMilliseconds == 0L) {
                Logger.logException(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                val currentTime = TimeUtils.getCurrentTime()
                val ageMilliseconds = currentTime - updateTimeMilliseconds
                val diffSeconds = ageMilliseconds / 1000L
                target.description = TimeFormat.formatDuration(diffSeconds.toFloat())
                // Flags data older than one hour (3,600,000 ms); for example, an update 90 minutes
                // old gives 5,400,000 ms, a description for 5400 seconds, and isPrimary true.
                target.isPrimary = ageMilliseconds > 1000 * 60 * 60
            }
        }
        target.details = details
        // Caching under the row's id is what makes requestWeatherIfNeeded skip this station from
        // now on.
        weatherCache[target.id] = details
        debug("StationListController", "onWeatherLoaded: $target, success=${(weather != null)}")
    }

    private fun addCurrentLocationItem(list: MutableList<StationItem>) {
        val station = getLocation().getStation()
        if (station != null) {
            // Uses "metar" when the location has no provider for "current".
            val providerId = getLocation().getProviderId("current") ?: "metar"
            val name = station.name
            var subtitle = station.lookupId
            // An empty subtitle replaces a lookup id equal to the name, so the same text is not
            // shown twice.
            if (name == subtitle) subtitle = ""
            // Throws if the current station has no id.
            val currentStation = StationItem(station.id ?: error("Required value was null."), name ?: "", providerId, station)
            currentStation.subtitle = subtitle
            currentStation.selected = true
            currentStation.isSelected2 = !station.isNetworkStation()
            currentStation.distance = station.getDistance()
            list.add(currentStation)
        }
    }

    private fun requestStations() {
        val url = LorbeRiaViewModel.buildStationListUrl(
            lat = extraLatitude,
            lon = extraLongitude)
        val task = JsonDownloadTask(url)
        task.manual = true
        task.onFinishSignal.addListener(loadListener)
        // PROGRESS is published before start, so listeners see the loading state before any finish
        // event.
        loadState = LoadState.PROGRESS
        changeListener?.invoke()
        task.start()
        loadTask = task
    }

    private val loadListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val value = o as TaskEvent
            print("StationListController", "onStationsLoadFinish")
            val task = loadTask ?: throw IllegalStateException("Required value was null.")
            val error = task.error
            // While loading is set, the downloaded result is ignored and no rows are rebuilt from
            // it.
            if (loading) {
                loadDemoStations()
                return
            }
            items.clear()
            if (error != null) {
                print("StationListController", StringUtils.normalize("onLoadFinish(), error..." + error.getErrorMessage()))
                value.freeze()
                // On a download error the list still shows the current location's station, with
                // ERROR as the state.
                addCurrentLocationItem(items)
                loadState = LoadState.ERROR
                changeListener?.invoke()
                return
            }
            loadTask?.onFinishSignal?.removeListener(this)
            loadTask = null
            // A cancelled task leaves items empty and sends no change notification.
            if (task.isCancelled) return
            val jsonElement = task.jsonElement ?: error("Required value was null.")
            val root = JsonElements.toJsonObject(jsonElement)
            val ids = HashSet<String>()
            // A single station may come as an object instead of an array.
            val jsonArray = JsonUtils.getByPath(root, "station")?.let { stationValue ->
                when (stationValue) {
                    is JsonArray -> stationValue
                    else -> JsonArray(listOf(JsonElements.toJsonObject(stationValue)))
                }
            } ?: run {
                // Without a "station" key the list is treated like an error: only the current
                // location's row is shown.
                addCurrentLocationItem(items)
                loadState = LoadState.ERROR
                changeListener?.invoke()
                return
            }
            val stations = ArrayList<StationItem>()
            // The current location's row goes in first, so it leads the rebuilt list.
            addCurrentLocationItem(stations)
            val selectedStationId = getSelectedStationId()
            // The current row is matched only when its id equals the selected id; otherwise every
            // parsed station is added as its own row.
            val currentStationItem = stations.firstOrNull { it.id == selectedStationId }
            val currentStationInfo = currentStationItem?.stationInfo
            for (i in 0 until jsonArray.size) {
                val itemObject = jsonArray[i] as JsonObject
                val id = JsonUtils.getString(itemObject, WeatherStation::id.name) ?: ""
                // The first entry for an id wins, and entries with no id collapse into one under
                // the empty string.
                if (ids.contains(id)) continue
                ids.add(id)
                val item = LorbeRiaViewModel.parseStation(itemObject)
                val info = WeatherStation.fromJson(itemObject)
                // Entries that WeatherStation.fromJson cannot turn into a station are dropped.
                if (info != null) {
                    // A server entry for the current station refreshes that row's stationInfo
                    // instead of adding a duplicate row.
                    if (currentStationItem != null &&
                        currentStationInfo != null && currentStationInfo.id == info.id) {
                        currentStationItem.stationInfo = info
                    } else {
                        item.stationInfo = info
                        stations.add(item)
                    }
                }
            }
            this@StationListController.items.addAll(stations)
            print("StationListController", "onStationsLoadFinish: stations " + stations.size)
            loadState = LoadState.SUCCESS
            changeListener?.invoke()
        }
    }

    fun loadStations() {
        print("StationListController", "loadStationsAsync")
        loadTask?.cancel()
        items.clear()
        // Missing coordinates read as NaN; then no request is made and the current station alone
        // counts as SUCCESS.
        if (!extraLatitude.isNaN() && !extraLongitude.isNaN()) {
            requestStations()
        } else {
            print("StationListController", "loadStationsAsync: invalid lat and lan")
            addCurrentLocationItem(items)
            loadState = LoadState.SUCCESS
            changeListener?.invoke()
        }
    }

    private fun getResolvedCityId(): String {
        // Throws when the resolved city id argument is missing, and getLocation, called from init,
        // depends on it.
        return arguments.getString("extraCityResolvedId") ?: throw IllegalStateException("Required value was null.")
    }

    private val extraLatitude: Double
        get() = arguments.getDouble("extraLatitudeId", Double.NaN)

    private fun getLocation(): LocationInfo {
        return LocationCache.get(getResolvedCityId())
    }

    private val extraLongitude: Double
        get() = arguments.getDouble("extraLongitudeId", Double.NaN)

    private fun loadDemoStations() {
        val items = ArrayList<StationItem>()
        for (i in 1..10) {
            val id = "id-$i"
            val name = "name-$i"
            val providerId = "provider-$i"
            val station = WeatherStation.fromJson(JsonObject(emptyMap())) ?: error("Required value was null.")
            val item = StationItem(id, name, providerId, station)
            item.subtitle = "summary-$i"
            items.add(item)
        }
        loadState = LoadState.SUCCESS
        changeListener?.invoke()
    }

    private val isNight
        get() = arguments.getBoolean("extraIsNight", false)

    private fun loadWeather(item: StationItem) {
        debug("StationListController", "loadWeather: item=$item")
        val itemProviderId = item.id
        val itemId = itemProviderId ?: ""
        // Same guard as in requestWeatherIfNeeded, for callers that reach this method directly.
        if (pendingRequests.containsKey(itemId)) return
        val request2 = WeatherRequest(
            getResolvedCityId(),
            "current",
            item.providerId)
        request2.clientItem = "stationsList"
        request2.expired = true
        // The station id is set only for non-empty ids, so the finished request maps back to the
        // same pendingRequests key, either the id or an empty string.
        if (!itemProviderId.isNullOrEmpty()) {
            request2.stationId = itemProviderId
        }
        val externalTask = WeatherDownloadTask(request2)
        // The listener is added once, so each task delivers one result.
        externalTask.onFinishSignal.addListenerOnce(object : ObjectEventListener<Any?> {
            override fun onEvent(o: Any?) {
                @Suppress("UNUSED_VARIABLE") val value = o as TaskEvent
                applyWeather(externalTask, item)
            }
        })
        // Registered before start so the pendingRequests check in applyWeather finds the entry
        // when the task finishes.
        pendingRequests[itemId] = externalTask
        externalTask.start()
    }

    private fun applyWeather(externalTask: WeatherDownloadTask, item: StationItem) {
        val request = externalTask.request
        var requestStationId = request.stationId ?: ""
        // Results with no pending entry are ignored.
        if (!pendingRequests.containsKey(requestStationId)) return
        // Returns before the pending entry is removed when the list is empty.
        if (items.size == 0) return
        pendingRequests.remove(requestStationId)
        if (!externalTask.isSuccess) {
            // A failed download passes null weather, which stores the placeholder entry for the
            // row and still notifies itemListener.
            applyWeather(request.clientParam, requestStationId, null)
            itemListener?.invoke(item)
            return
        }
        val jsonElement = externalTask.jsonElement ?: error("Required value was null.")
        val json = JsonElements.toJsonObject(jsonElement)
        // Only the nested "weather" object is handed on; if it is absent, the row gets the
        // placeholder entry as for a failure.
        val json2 = JsonUtils.getObject(json, "weather")
        applyWeather(request.clientParam, requestStationId, json2)
        itemListener?.invoke(item)
    }

    fun setSelectedStationId(value: String) {
        // selectionChanged is never reset, so after the first differing value every later call
        // deselects and reselects rows again.
        if (value != selectedStationId) {
            selectionChanged = true
        }
        if (selectionChanged) {
            // Each deselected row and then the newly selected row is reported through
            // itemListener, so rows redraw one by one without a full list change.
            for (item in items.filter { it.selected }) {
                item.selected = false
                itemListener?.invoke(item)
            }
            val found = items.firstOrNull { it.id == value }
            if (found != null) {
                found.selected = true
                itemListener?.invoke(found)
            }
        }
        // The id is stored even when no row matches it, so a later rebuilt list can match it in
        // loadListener.
        selectedStationId = value
    }

    companion object
}
