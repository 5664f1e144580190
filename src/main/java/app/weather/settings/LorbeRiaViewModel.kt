package app.weather.settings

import geo.GeoPoint
import app.json.JsonDownloadTask
import app.json.JsonUtils
import app.locale.LocaleManager
import app.location2.LocationCache
import app.location2.LocationInfo
import yo.core.location.LocationManager
import app.location2.WeatherStation
import app.time.TimeUtils
import app.weather2.WeatherDownloadTask
import app.weather2.WeatherFormatter
import app.weather2.WeatherIconCodes
import app.weather2.WeatherIconPicker
import app.weather2.WeatherRequest
import app.weather2.WeatherState
import ui.ViewState
import astro.SolarPositionCalc
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.analyticsAssert
import rs.core.debug
import rs.core.print
import rs.core.event.ListenerFactory
import rs.core.event.ObservableValue
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ScopedViewModel
import serial.JsonElements
import server.ServerConfig
import controller.ControllerArguments
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel

/**
 * Holds the UI state for the stations map. Loads the station list, tracks which station is
 * selected on the map, and loads current weather for that station on demand.
 */
class LorbeRiaViewModel : ScopedViewModel() {
    private lateinit var args: ControllerArguments
    val weatherData = ObservableValue<ViewState?>(null)
    val stationsData = ObservableValue<ViewState?>(null)

    /**
     * Called with a station and whether it became selected (`true`) or deselected (`false`).
     */
    var stationSelectedListener: ((StationItem, Boolean) -> Unit)? = null

    /**
     * Called with `true` when a station gets selected and with `false` when the selection is
     * cleared.
     */
    var loadingListener: ((Boolean) -> Unit)? = null

    var stationsListener: ((GeoPoint) -> Unit)? = null

    /**
     * Receives the arguments for opening the chosen station.
     */
    var requestListener: ((ControllerArguments) -> Unit)? = null

    /** Fires when the user selects a locked station and an upgrade prompt should be shown. */
    var upgradeListener: (() -> Unit)? = null
    private var stationsTask: JsonDownloadTask? = null
    private val weatherCache = HashMap<String, LabeledIcon>()
    private val updateThrottle = SolarPositionCalc()
    private var selectedStationId: String? = null
    private var weatherTask: WeatherDownloadTask? = null

    /**
     * Tracks the last-known unlimited-license state. Used to detect flips that occur while a locked
     * station selection is pending.
     */
    private var wasUnlimited = false

    /**
     * Station ID that the user tapped while locked. Cleared after processing in [onLicenseChanged].
     */
    private var pendingStationId: String? = null
    private val taskFinishHandler: (TaskEvent) -> Unit = {
        val task = it.task as WeatherDownloadTask
        handleLoadTaskFinish(task)
    }

    fun setArguments(args: ControllerArguments) {
        this.args = args
    }

    /**
     * Parses the station-list response, skipping duplicate ids, and emits the stations into
     * [stationsData].
     */
    private fun parseStationList() {
        val task = stationsTask ?: return
        if (!task.isSuccess()) {
            stationsData.value = ViewState.error(LocaleManager.getString("Error"))
            return
        }
        // A successful task without a JSON body is treated as a broken invariant and throws here,
        // rather than emitting an error state.
        val jsonObject = JsonElements.asJsonObject(task.jsonElement ?: error("Required value was null."))
        val idSet = HashSet<String>()
        val stationsElement = JsonUtils.getByPath(jsonObject, "station")
        // The server may send a single station as a bare object instead of an array, so it is
        // wrapped into a one-element array. A missing "station" key becomes an error state.
        val stationsArray = when (stationsElement) {
            is JsonArray -> stationsElement
            null -> null
            else -> JsonArray(listOf(JsonElements.asJsonObject(stationsElement)))
        }
        if (stationsArray == null) {
            stationsData.value = ViewState.error(LocaleManager.getString("Error"))
            return
        }
        val result = ArrayList<StationItem>()
        val n = stationsArray.size
        for (i in 0 until n) {
            val stationObject = stationsArray[i] as JsonObject
            // A station without an id gets the empty string, so only the first id-less station is
            // kept.
            val id = JsonUtils.getString(stationObject, "id") ?: ""
            // Only the first entry per id is kept. The id is recorded even if that entry is later
            // dropped because WeatherStation.fromJson returns null, so a later duplicate cannot
            // replace it.
            if (idSet.contains(id)) continue
            idSet.add(id)
            val value = parseStation(stationObject)
            val station = WeatherStation.fromJson(stationObject)
            if (station != null) {
                value.stationInfo = station
                result.add(value)
            }
        }
        stationsData.value = ViewState.ready(result)
        // Cleared only on success and parse. On the error paths the finished task stays
        // referenced.
        stationsTask = null
    }

    /**
     * Publishes weather for the selected station, from the cache or by starting a load.
     */
    fun requestWeather() {
        val station = selectedStation ?: return
        val cachedLabeledIcon = weatherCache[station.id]
        if (cachedLabeledIcon != null) {
            weatherData.value = ViewState.ready(cachedLabeledIcon)
            return
        }
        // A load for this station is already running, so this only publishes the loading state. The
        // running task's finish handler publishes the result.
        if (weatherTask?.request?.stationId == station.id) {
            weatherData.value = ViewState.loading()
            return
        }
        cancelWeatherLoad()
        loadWeather(station)
    }

    /** Cancels an in-progress weather load and removes callbacks tied to that task. */
    fun cancelWeatherLoad() {
        val task = weatherTask ?: return
        // Listeners are detached before cancel so the cancelled task cannot reach
        // handleLoadTaskFinish and overwrite weatherData.
        task.onFinishSignal.clear3()
        task.cancel()
        weatherTask = null
    }

    /**
     * Clears the currently active station selection and resets loading state. Returns `true` when
     * there was a selected station to clear.
     */
    fun clearSelection(): Boolean {
        return if (selectedStation != null) {
            deselectStation()
            true
        } else false
    }

    /** Returns the station currently marked as selected by click interaction, if present. */
    val selectedStation: StationItem?
        get() {
            // The selection is stored as an id and resolved against the current list. After the
            // list is reloaded without that id, this returns null.
            val stations = stationsData.value?.getData<List<StationItem>>() ?: return null
            val selectedStationId = selectedStationId ?: return null
            for (station in stations) {
                if (station.id == selectedStationId) return station
            }
            return null
        }

    /** Releases listener references. */
    override fun onDispose() {
        cancelWeatherLoad()
        stationsTask?.let { it.onFinishSignal.clear3(); it.cancel() }
        stationsTask = null
        run {
            stationsListener = null
            loadingListener = null
            stationSelectedListener = null
            upgradeListener = null
            requestListener = null
        }
    }

    /**
     * Evaluates [isCacheExpired] for the current time and the location of [locationId].
     */
    fun isCacheExpiredNow(): Boolean {
        return isCacheExpired(TimeUtils.now(), locationInfo)
    }

    /** Sets the calculator to [timeMs] and tests whether its result for the location is negative. */
    fun isCacheExpired(timeMs: Long, locationInfo: LocationInfo): Boolean {
        updateThrottle.setTime(timeMs)
        // The result is negative when the calculated value for the location's position at timeMs
        // is below zero. The calculator is stateful, so setTime must come first.
        return updateThrottle.getSunPosition(locationInfo.earthPosition).elevation < 0
    }

    /** Clears the selection via [deselectStation]. */
    fun resetSelection() {
        deselectStation()
    }

    /** Starts the station-list HTTP request and forwards parsing when completed. */
    fun loadStations() {
        val url = buildStationListUrl(latitude, longitude)
        val task = JsonDownloadTask(url)
        task.manual = true
        task.onFinishSignal.addListenerNow(ListenerFactory.fromLambda {
            handleStationsTaskFinish(this, it as TaskEvent)
        })
        // Loading is published before start so that a task which finishes synchronously cannot
        // have its result overwritten by this state.
        stationsData.value = ViewState.loading()
        // Assigned before start so that a task which finishes synchronously is seen by
        // parseStationList.
        stationsTask = task
        task.start()
    }

    /**
     * Opens [station], or remembers it and asks for an upgrade when it is locked.
     */
    fun selectStation(station: StationItem) {
        // Only stations flagged as non-pws/non-madis (isAerisSupported) require the unlimited
        // license.
        val locked = station.isAerisSupported() && !licenseManager.isUnlimited
        if (locked) {
            // Remembered so that a license flip reported to onLicenseChanged can open this station
            // without another tap.
            pendingStationId = station.id
            upgradeListener?.let { it() }
        } else {
            requestListener?.let { it(createStationArgs(station.id)) }
        }
    }

    /**
     * Checks whether the unlimited entitlement flipped while a locked station selection was pending.
     */
    fun onLicenseChanged() {
        val unlimited = licenseManager.isUnlimited
        // The pending station is acted on only when the license state actually changed.
        // wasUnlimited is not updated on this branch.
        if (pendingStationId != null && unlimited != wasUnlimited) {
            onLicenseUpdated(unlimited)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        // A pending selection survives at most one license check, whether or not it was acted on.
        pendingStationId = null
    }

    /**
     * Handles map marker clicks by selecting the clicked station, deselecting the previous one, and
     * updating loading callbacks.
     */
    fun onStationClick(stationId: String) {
        print("LorbeRiaViewModel", "onStationClick: $stationId")
        val stations = stationsData.value?.getData<List<StationItem>>() ?: return
        // A click on an id missing from the loaded list throws instead of being ignored.
        val station = stations.find { it.id == stationId } ?: error("Required value was null.")
        val previousId = selectedStationId
        // The previous station's deselect callback fires before the new one is selected. Clicking
        // the selected station again gives a false then true callback for it.
        if (previousId != null) {
            for (s in stations) {
                if (s.id == previousId) {
                    stationSelectedListener?.invoke(s, false)
                    break
                }
            }
        }
        selectedStationId = stationId
        stationSelectedListener?.invoke(station, true)
        loadingListener?.invoke(true)
    }

    /**
     * Resets selection state directly and emits deselection callbacks when there is an active
     * station.
     */
    private fun deselectStation() {
        // Without an active selection, nothing fires and the stored id is left as is.
        selectedStation?.let { deselectedItem ->
            stationSelectedListener?.invoke(deselectedItem, false)
            loadingListener?.invoke(false)
            selectedStationId = null
        }
    }

    /**
     * Processes a loaded weather JSON object and maps it into a [LabeledIcon] value, or a fallback
     * unsupported icon when data is missing.
     */
    private fun parseWeather(o: JsonObject?): LabeledIcon {
        val labeledIcon = LabeledIcon()
        labeledIcon.text = null
        labeledIcon.icon = WeatherIconCodes.unsupported
        if (o != null) {
            weatherRecord.updateFrom(o)
            labeledIcon.text = WeatherFormatter.formatAirTemperature(weatherRecord, false)
            labeledIcon.icon = weatherFormatter.iconCodeForDisplay(weatherRecord, isCacheExpiredNow())
            // An update time of zero is reported to analytics but the parsed icon is still
            // returned.
            if (weatherRecord.updateTime.value == 0L)
                analyticsAssert("StationsListActivity, updateTime is null")
        }
        return labeledIcon
    }

    private val weatherRecord = WeatherState()
    private val weatherFormatter = WeatherIconPicker()

    private fun createStationArgs(stationId: String): ControllerArguments {
        val controllerArguments = ControllerArguments()
        controllerArguments.putString("station_id", stationId)
        return controllerArguments
    }

    /** The location id passed through the arguments. */
    private val locationId: String
        get() = args.getString("location_id") ?: error("Required value was null.")

    /** Location info of [locationId]. */
    private val locationInfo: LocationInfo
        get() = LocationCache.getLocationInfo(locationId)

    /** Latitude from the arguments. */
    private val latitude: Double
        get() = args.getDouble("extra_lat")

    /** Longitude from the arguments. */
    private val longitude: Double
        get() = args.getDouble("extra_long")

    /** License manager to decide whether locked stations should be blocked and upgraded. */
    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    /** Handles station weather request completion and updates [weatherData]. */
    private fun handleLoadTaskFinish(task: WeatherDownloadTask) {
        print("LorbeRiaViewModel", "handleLoadTaskFinish: ${task.request.stationId}")
        // A null task here means the load was cancelled or superseded, so the late result is
        // dropped.
        if (weatherTask == null) return
        weatherTask = null
        if (!task.isSuccess()) {
            // Failures carry no message, unlike the station-list error.
            weatherData.value = ViewState.error(null)
            return
        }
        val jsonObject = JsonElements.asJsonObject(task.jsonElement ?: error("Required value was null."))
        val weather = JsonUtils.getObject(jsonObject, "weather")
        val labeledIcon = parseWeather(weather)
        weatherData.value = ViewState.ready(labeledIcon)
    }

    /** Starts current weather fetch for the selected station item. */
    private fun loadWeather(station: StationItem) {
        debug("LorbeRiaViewModel", "loadWeather: item=$station")
        val stationId = station.id
        val providerId = station.providerId
        val weatherRequest = WeatherRequest(locationId, "current", providerId)
        weatherRequest.clientItem = "stationsList"
        // Marked expired so that the request fetches fresh data for this station rather than
        // serving a stale cached record.
        weatherRequest.expired = true
        weatherRequest.stationId = stationId
        val task = WeatherDownloadTask(weatherRequest)
        // Connected before start, so a synchronously finishing task still reaches
        // taskFinishHandler.
        task.onFinishSignal.connectFunction(taskFinishHandler)
        weatherTask = task
        task.start()
    }

    /**
     * When the license became unlimited, opens the station that was tapped while it was locked.
     */
    private fun onLicenseUpdated(nowUnlimited: Boolean) {
        print("LorbeRiaViewModel", "onLicenseUpdated: nowUnlimited=$nowUnlimited")
        if (!nowUnlimited) {
            return
        }
        // Returns quietly when the pending station is no longer in the loaded list.
        val station = stationsData.value?.getData<List<StationItem>>()?.find { it.id == pendingStationId } ?: return
        requestListener?.let { it(createStationArgs(station.id)) }
    }

    /**
     * Handles completion of station-list task processing and input to [parseStationList].
     */
    private fun handleStationsTaskFinish(model: LorbeRiaViewModel, event: TaskEvent) {
        model.parseStationList()
    }

    companion object {
        /**
         * Maps one station object of the API response into a [StationItem].
         */
        fun parseStation(o: JsonObject): StationItem {
            val id = JsonUtils.getString(o, "id") ?: ""
            val label = JsonUtils.getString(o, "name") ?: ""
            val type = JsonUtils.getString(o, "type") ?: ""
            val distance = JsonUtils.getFloat(o, "distance")
            val provider = JsonUtils.getString(o, "provider")
            // pws and madis stations are stored with selected2 false. All other types count as
            // supported.
            val isNonAeris = type == "pws" || type == "madis"
            val lat = JsonUtils.getDouble(o, "latitude")
            val lon = JsonUtils.getDouble(o, "longitude")
            val displayName = WeatherStation.normalizeStationName(label)
            // The provider defaults to "metar" when the response has none.
            val item = StationItem(id, displayName, provider ?: "metar", null)
            val readableStationId = WeatherStation.normalizeStationId(id)
            // The subtitle is set only when it adds information beyond the display name.
            if (displayName != readableStationId) {
                item.subtitle = readableStationId
            }
            item.label = readableStationId
            item.isSelected2 = !isNonAeris
            item.distance = distance
            item.latitude = lat
            item.longitude = lon
            return item
        }

        /** Builds the station-list URL with the coordinates and the server's query parameters. */
        fun buildStationListUrl(lat: Double, lon: Double): String {
            val config = ServerConfig
            val sb = StringBuilder(config.buildServerPath(null))
            sb.append("?request=station_list")
            val lcf = LocationManager
            sb.append("&lat=").append(lcf.formatCoordinate(lat))
            sb.append("&lon=").append(lcf.formatCoordinate(lon))
            sb.append("&output=json&format=2")
            sb.append("&cid=").append(config.clientId)
            val p = ServerConfig.params
            // Each server param is appended raw without URL encoding. A null value gives a bare
            // key flag, for example "&debug".
            for (k in p.keys()) {
                val v = p.get(k)
                if (v != null) {
                    sb.append("&").append(k).append("=").append(v)
                } else {
                    sb.append("&").append(k)
                }
            }
            return sb.toString()
        }

        /** Builds the arguments holding the location's coordinates and id. */
        fun createLocationArgs(lat: Double, lon: Double, locationId: String): ControllerArguments {
            val controllerArguments = ControllerArguments()
            controllerArguments.putDouble("extra_lat", lat)
            controllerArguments.putDouble("extra_long", lon)
            controllerArguments.putString("location_id", locationId)
            return controllerArguments
        }
    }
}
