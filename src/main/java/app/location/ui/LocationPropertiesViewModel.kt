/*
 * Drives a location properties screen. onViewCreated stores the params, resolves the id and
 * recomputes the title, the current-location toggle, the home menu, the landscape name, the season
 * and the weather list, each published through an ObservableValue the view observes. Requests to
 * the view (permission prompts, navigation, toasts, rename and season pickers, close) go out as
 * FunctionSignal emissions, and user actions come back through the on* methods. State is shared
 * through _locationId, resolvedLocationId, home and seasonIndex, and resolveLocationId has to run
 * before anything reads currentLocation. done() writes the chosen season, notifies the location
 * manager and emits a LocationResult on closeEvent.
 */
package app.location.ui

import controller.ControllerArguments
import debug.DebugFlags
import device.DeviceInfo
import device.GeoAvailability
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import ui.MessageEvent
import events.PermissionEvent
import app.locale.LocaleManager
import app.location2.LocationCache
import app.location2.LocationInfo
import yo.core.location.LocationManager
import app.location2.WeatherStation
import result.LocationResult
import rs.core.event.FunctionSignal
import rs.core.event.ListenerFactory
import rs.core.event.ObservableValue
import rs.core.print
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ScopedViewModel
import app.seasons.SeasonMap
import xb.DialogBase
import xb.PermissionPolicy
import storage.PermissionType
import xb.StorageAccessHolder
import xb.StoragePermissionPolicy
import app.weather2.AppSettings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class LocationPropertiesViewModel : ScopedViewModel() {
    /**
     * Non-null while a manifest download runs; it blocks a second concurrent load and is reset to
     * null in the finish listener.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    val closeEvent: FunctionSignal = FunctionSignal()
    val editNameEvent: FunctionSignal = FunctionSignal()
    val homeState: ObservableValue<MenuState> = ObservableValue(MenuState())
    val itemsSignal: ObservableValue<List<WeatherListItem>> = ObservableValue(emptyList())
    val locationName: ObservableValue<String> = ObservableValue("")
    val navigationEvent: FunctionSignal = FunctionSignal()
    private lateinit var params: LocationParams
    var permissionManager: PermissionPolicy = StoragePermissionPolicy()
    val permissionRequest: FunctionSignal = FunctionSignal()
    val renameEvent: FunctionSignal = FunctionSignal()
    /**
     * Id actually displayed: resolveId of _locationId, replaced by the geo location id when this
     * home screen is in device-location mode. It stays unset until resolveLocationId runs, so
     * reading currentLocation earlier throws.
     */
    lateinit var resolvedLocationId: String
        private set
    val seasonEvent: FunctionSignal = FunctionSignal()
    val seasonState: ObservableValue<SeasonOption> = ObservableValue(SeasonOption())
    var summaryState: ObservableValue<LocationField> = ObservableValue(LocationField())
        private set
    val title: ObservableValue<String> = ObservableValue("")
    val toast: FunctionSignal = FunctionSignal()
    val useLocationEvent: FunctionSignal = FunctionSignal()
    val visibility: ObservableValue<VisibilityState> = ObservableValue(VisibilityState())
    /**
     * Set by any home or geo-location switch; done() reports homeChanged only when this and home
     * are both true.
     */
    private var changed: Boolean = false
    /**
     * Starts from params.home and becomes true after onMakeHomeClick; every geo-location check
     * depends on it.
     */
    private var home: Boolean = false
    /**
     * Id the screen was opened for; onGeoLocationDisable replaces it with the fixed home id.
     */
    private lateinit var _locationId: String
    val locationId: String
        get() = _locationId
    private var nameChanged: Boolean = false
    /**
     * -1 means no season override; otherwise it is an index into SeasonMap.seasonIds.
     */
    private var seasonIndex: Int = -1

    /**
     * Commits the season choice and closes. In device-location mode the season goes to the geo
     * location and is flushed; otherwise it is applied to the editable location. Example: with
     * seasonState.selected true and seasonIndex 2, SeasonMap.seasonIds[2] is written; with
     * selected false, null is written, which removes the override.
     */
    private fun done() {
        var seasonId: String? = null
        if (seasonState.value.selected && seasonIndex >= 0) {
            seasonId = SeasonMap.seasonIds[seasonIndex]
        }
        if (isDeviceLocationEnabled()) {
            val geoLocation = locationManager.geoLocation
            geoLocation.seasonId = seasonId
            geoLocation.flushDelta()
        } else {
            val location = editableLocation
            location.setSeasonId(seasonId)
            location.apply()
        }
        // The manager is notified after either write, so its listeners see the new season.
        val locationManager = locationManager
        locationManager.notifyLocationChanged()
        locationManager.pulseWorker()

        val event = LocationResult()
        // True only when a switch happened and this screen ended up as home, e.g. after
        // onMakeHomeClick.
        event.homeChanged = changed && home
        event.locationId = _locationId
        event.nameChanged = nameChanged
        closeEvent.emit(event)
    }

    /**
     * Maps the displayed id through findLocationName and loads that entry from the cache; it
     * throws IllegalStateException when no name is found. done and updateSeasonIndex use
     * geoLocation instead when device location is on.
     */
    private val editableLocation: LocationInfo
        get() {
            val id = checkNotNull(locationManager.findLocationName(currentLocation.id))
            return LocationCache.get(id)
        }

    /**
     * Reads the cache by resolvedLocationId, so it follows geo mode once resolveLocationId has
     * run.
     */
    val currentLocation: LocationInfo
        get() = LocationCache.get(resolvedLocationId)

    /**
     * Station for the unresolved locationId, or null when the manager finds no name for it.
     */
    private val weather: WeatherStation?
        get() {
            val id = locationManager.findLocationName(locationId) ?: return null
            return LocationCache.get(id).requireServer().station
        }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * Device location counts only on the home screen; for other locations the manager's global
     * flag is ignored.
     */
    private fun isDeviceLocationEnabled(): Boolean {
        return home && locationManager.isGeoLocationEnabled
    }

    /**
     * Starts a manifest download only for remote landscapes and only when none is running. On
     * success the listener refreshes locationName; on failure it only drops the task reference.
     * Either way it calls clear3 on the finish signal first.
     */
    fun loadLandscapeManifest(landscapeId: String) {
        print("LocationPropertiesViewModel", "loadLandscapeManifest: $landscapeId")
        if (!LandscapeInfo.isRemote(landscapeId)) {
            return
        }
        if (manifestLoadTask != null) {
            return
        }
        val task = LandscapeManifestLoadTask(landscapeId)
        task.onFinishSignal.addListenerNow(
            ListenerFactory.fromLambda { _: TaskEvent ->
                task.onFinishSignal.clear3()
                manifestLoadTask = null
                if (!task.isSuccess) {
                    return@fromLambda
                }
                updateLandscapeName()
            }
        )
        // Storing the task before start means a synchronous finish still resets the field to null;
        // stored afterwards, a finished task would block every later load.
        manifestLoadTask = task
        task.start()
    }

    /**
     * Leaves device-location mode by pinning the last geo location id as the fixed home, so home
     * keeps pointing at where the device was. With no geo id it keeps the existing fixed home id,
     * and it throws when neither exists.
     */
    private fun onGeoLocationDisable() {
        print("LocationPropertiesViewModel", "onGeoLocationDisable")
        var fixedHomeId = locationManager.getFixedHomeId()
        val geoLocationId = locationManager.geoLocationId
        if (geoLocationId != null) {
            locationManager.setFixedHomeId(geoLocationId)
            fixedHomeId = geoLocationId
        }
        locationManager.setGeoLocationOn(false)
        // _locationId switches to that home id before re-resolving, so the title, toggle and
        // weather refer to it.
        _locationId = checkNotNull(fixedHomeId)
        resolveLocationId()
        updateTitle()
        updateVisibility()
        updateWeather()
        changed = true
    }

    /**
     * Without device location service, it unchecks the toggle and emits navigation code 11. When
     * the policy reports the permission as denied or granted, it turns geo on, refreshes every
     * dependent state and toasts the current location's name. Otherwise it emits a permission
     * request whose listener handles the outcome.
     */
    private fun onGeoLocationEnable() {
        print("LocationPropertiesViewModel", "onGeoLocationEnable")
        if (!DeviceInfo.isLocationAvailable()) {
            // The state object is mutated and then reassigned so observers see the unchecked
            // toggle.
            val state = visibility.value
            state.checked = false
            visibility.value = state
            navigationEvent.emit(ActivityResultEvent(11))
            return
        }
        val permission = PermissionType.LOCATION
        if (permissionManager.isDenied(permission) || permissionManager.isGranted(permission)) {
            locationManager.setGeoLocationOn(true)
            changed = true
            resolveLocationId()
            updateTitle()
            updateVisibility()
            requestManifestIfNeeded()
            updateSeasonIndex()
            updateSeasonState()
            updateWeather()
            val text = LocaleManager.getString("Current Location") + ": " + currentLocation.displayName
            toast.emit(MessageEvent(text, false))
            return
        }
        // Ask for the permission and retry once it has been granted
        val event = PermissionEvent(arrayOf(permission))
        val listener = object : DialogBase() {
            override fun onResult(grantResults: IntArray) {
                // A non-empty grant re-enters this method, repeating the availability and policy
                // checks; anything else unchecks the toggle.
                if (grantResults.isNotEmpty() && StorageAccessHolder.permissionPolicy.isGranted(grantResults)) {
                    this@LocationPropertiesViewModel.onGeoLocationEnable()
                    return
                }
                val state = this@LocationPropertiesViewModel.visibility.value
                state.checked = false
                this@LocationPropertiesViewModel.visibility.value = state
            }
        }
        event.listener = listener
        permissionRequest.emit(event)
    }

    /**
     * Non-home screens get a hidden toggle. For home, it is labelled with the current location's
     * name and checked only when geo mode is on, GeoAvailability allows it and the device reports
     * location available.
     */
    private fun updateVisibility() {
        if (!home) {
            visibility.value = VisibilityState.create()
            return
        }
        val state = VisibilityState()
        state.visible = true
        val availableForWeather = GeoAvailability.isAvailable()
        state.checked = isDeviceLocationEnabled() && availableForWeather && DeviceInfo.isLocationAvailable()
        state.label = currentLocation.displayName
        visibility.value = state
    }

    /**
     * Refreshes the landscape name first; only when that yields an empty name for a remote
     * landscape does it start a download, whose success fills the name later.
     */
    private fun requestManifestIfNeeded() {
        updateLandscapeName()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(_locationId)
        if (locationName.value.isEmpty() && LandscapeInfo.isRemote(landscapeId)) {
            if (manifestLoadTask == null) {
                loadLandscapeManifest(landscapeId)
            }
        }
    }

    /**
     * Takes the localized manifest name of the landscape assigned to _locationId; a missing
     * landscape or missing manifest leaves the name empty, which requestManifestIfNeeded treats as
     * not yet loaded.
     */
    private fun updateLandscapeName() {
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(_locationId)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)

        var name = ""

        if (landscapeInfo != null && landscapeInfo.hasManifest) {
            val manifestName = landscapeInfo.manifest.name ?: ""
            name = LocaleManager.getString(manifestName)
        }

        locationName.value = name
    }

    /**
     * Passes the resolved id only when DebugFlags.showDebug is set; otherwise null, which clears
     * hasLocationId.
     */
    private fun updateSummary() {
        val locationId = if (DebugFlags.showDebug) resolvedLocationId else null

        // The LocationField is mutated in place rather than replaced, so fireValueChanged notifies
        // observers explicitly.
        summaryState.value.setLocationId(locationId)
        summaryState.fireValueChanged()
    }

    /**
     * The make-home item is always visible but disabled once this location is home.
     */
    private fun updateHomeState() {
        val state = MenuState()
        state.enabled = !home
        state.visible = true
        homeState.value = state
    }

    /**
     * Throws when the manager cannot resolve _locationId. In geo mode a null geoLocationId keeps
     * the resolved id.
     */
    private fun resolveLocationId() {
        resolvedLocationId = checkNotNull(locationManager.resolveId(_locationId))

        if (isDeviceLocationEnabled()) {
            val geoLocationId = locationManager.geoLocationId
            if (geoLocationId != null) {
                resolvedLocationId = geoLocationId
            }
        }
    }

    /**
     * With no season chosen, the name falls back to the winter label while selected stays false.
     * Example: seasonIndex -1 gives selected false and the winter name; seasonIndex 1 gives
     * selected true and the name mapped from seasonIds[1]. The row is enabled only in debug mode.
     */
    private fun updateSeasonState() {
        val state = SeasonOption()
        state.enabled = DebugFlags.showDebug
        val seasonId = if (seasonIndex < 0) null else SeasonMap.seasonIds[seasonIndex]
        var effectiveId = seasonId
        if (effectiveId == null) {
            effectiveId = "winter"
        }
        val localeKey = SeasonMap.seasonNames[effectiveId]
        state.name = LocaleManager.getString(localeKey ?: "")
        state.selected = seasonId != null
        seasonState.value = state
    }

    /**
     * Reads the stored season from the geo location in geo mode, else from the editable location;
     * a null id gives -1, and indexOf also gives -1 for an id not in the list.
     */
    private fun updateSeasonIndex() {
        val seasonId = if (isDeviceLocationEnabled()) {
            locationManager.geoLocation.seasonId
        } else {
            editableLocation.getSeasonId()
        }
        seasonIndex = if (seasonId == null) -1 else SeasonMap.seasonIds.indexOf(seasonId)
    }

    /**
     * Priority: the current-location title in geo mode, then Home, then the location's own name.
     */
    private fun updateTitle() {
        val value = if (isDeviceLocationEnabled()) {
            LocaleManager.getString("Current Location")
        } else if (home) {
            LocaleManager.getString("Home")
        } else {
            currentLocation.name
        }
        title.value = value
    }

    /**
     * Geo mode gets an empty list. Otherwise it builds two rows, current and forecast, whose
     * summaries start as the provider id stored for this location (empty when none); the current
     * row's summary is replaced by a station summary when a station exists.
     */
    private fun updateWeather() {
        if (isDeviceLocationEnabled()) {
            itemsSignal.value = emptyList()
        } else {
            val items = ArrayList<WeatherListItem>()
            var currentSummary = AppSettings.getProviderIdForLocation(locationId, "current")
            if (currentSummary == null) {
                currentSummary = ""
            }
            if (weather != null) {
                currentSummary = StationsInfoSummaryUtil.buildStationSummary(checkNotNull(weather))
            }
            val currentTitle = LocaleManager.getString("Current weather")
            items.add(WeatherListItem("current", currentTitle, currentSummary, weather))

            var forecastSummary = AppSettings.getProviderIdForLocation(locationId, "forecast")
            if (forecastSummary == null) {
                forecastSummary = ""
            }
            val forecastTitle = LocaleManager.getString("Weather forecast")
            items.add(WeatherListItem("forecast", forecastTitle, forecastSummary))

            itemsSignal.value = items
        }
        itemsSignal.fireValueChanged()
    }

    /**
     * Back navigation commits changes through done().
     */
    fun onBackPressed() {
        print("LocationPropertiesViewModel", "onBackPressed")
        done()
    }

    /**
     * Calls clear3 on every observable and signal the view subscribes to; the view model's own
     * state is kept.
     */
    fun onDestroyView() {
        print("LocationPropertiesViewModel", "onDestroyView")
        title.clear3()
        visibility.clear3()
        permissionRequest.clear3()
        navigationEvent.clear3()
        toast.clear3()
        useLocationEvent.clear3()
        closeEvent.clear3()
        homeState.clear3()
        renameEvent.clear3()
        locationName.clear3()
        seasonState.clear3()
        seasonEvent.clear3()
        editNameEvent.clear3()
        summaryState.clear3()
        itemsSignal.clear3()
    }

    fun onLandscapeClick() {
        print("LocationPropertiesViewModel", "onLandscapeClick")
        navigationEvent.emit(ActivityResultEvent(12))
    }

    /**
     * Stores the landscape on the editable location, then may start a manifest load so its name
     * can appear.
     */
    fun onLandscapeSelected(landscapeId: String) {
        val location = editableLocation
        location.landscapeId = landscapeId
        location.apply()
        requestManifestIfNeeded()
    }

    /**
     * Turns device location off and pins this id as the fixed home, then re-derives the id, title
     * and toggle and disables the make-home item.
     */
    fun onMakeHomeClick() {
        print("LocationPropertiesViewModel", "onMakeHomeClick")
        locationManager.setGeoLocationOn(false)
        locationManager.setFixedHomeId(_locationId)
        changed = true
        home = true
        resolveLocationId()
        updateTitle()
        updateVisibility()
        updateHomeState()
    }

    override fun onDispose() {
    }

    /**
     * Turning off clears the override immediately; turning on emits editNameEvent with the display
     * name and leaves seasonIndex unchanged.
     */
    fun onSeasonToggled(value: Boolean) {
        if (!value) {
            seasonIndex = -1
            updateSeasonState()
            return
        }
        val locationName = if (isDeviceLocationEnabled()) {
            LocaleManager.getString("Current Location")
        } else {
            currentLocation.name
        }
        editNameEvent.emit(locationName)
    }

    fun onSeasonSelectClick() {
        seasonEvent.emit(seasonIndex)
    }

    fun onRenameClick() {
        print("LocationPropertiesViewModel", "onRenameClick")
        val name = editableLocation.name
        renameEvent.emit(name)
    }

    /**
     * nameChanged stays true once any differing name is submitted, and done() reports it.
     */
    fun onNameChanged(text: String) {
        if (editableLocation.name != text) {
            nameChanged = true
        }
        editableLocation.setName(text)
        editableLocation.apply()
        updateTitle()
        updateVisibility()
    }

    fun onSeasonEditClick() {
        seasonEvent.emit(seasonIndex)
    }

    /**
     * Marks the row selected in place and opens the picker at the current index, or at 0 when none
     * is set.
     */
    fun onSeasonEnabled() {
        val value = seasonState.value
        value.selected = true
        seasonState.value = value
        val index = if (seasonIndex < 0) 0 else seasonIndex
        seasonEvent.emit(index)
    }

    fun onSeasonSelected(index: Int) {
        print("LocationPropertiesViewModel", "onSeasonSelected: $index")
        seasonIndex = index
        updateSeasonState()
    }

    /**
     * Enabling is refused, with the toggle unchecked, when the policy reports denial (a
     * DeniedEvent is emitted) or the device has no location (navigation code 11). Disabling always
     * goes to onGeoLocationDisable.
     */
    fun onUseCurrentLocation(value: Boolean) {
        print("LocationPropertiesViewModel", "onUseCurrentLocation: $value")
        if (value && permissionManager.isDenied(PermissionType.LOCATION)) {
            val state = visibility.value
            state.checked = false
            visibility.value = state
            useLocationEvent.emit(DeniedEvent(true))
            return
        }
        if (value && !DeviceInfo.isLocationAvailable()) {
            navigationEvent.emit(ActivityResultEvent(11))
            val state = visibility.value
            state.checked = false
            visibility.value = state
            return
        }
        if (value) {
            onGeoLocationEnable()
        } else {
            onGeoLocationDisable()
        }
    }

    /**
     * Must be the first call, since it sets home and _locationId, which every other method reads.
     * resolveLocationId runs before the updates because they reach resolvedLocationId through
     * currentLocation.
     */
    fun onViewCreated(params: LocationParams) {
        this.params = params
        home = params.home
        _locationId = params.locationId
        print("LocationPropertiesViewModel", "onViewCreated: locationId=${params.locationId}")

        resolveLocationId()
        updateTitle()
        updateVisibility()
        updateHomeState()
        requestManifestIfNeeded()
        updateSeasonIndex()
        updateSeasonState()
        updateWeather()
        updateSummary()
    }

    /**
     * index is a position in the current item list, and any row id other than current or forecast
     * throws. The unresolved locationId is passed as extra_location_id.
     */
    fun onWeatherItemClick(index: Int) {
        val item = itemsSignal.value[index]
        val requestCode = when (item.id) {
            "current" -> 13
            "forecast" -> 14
            else -> throw IllegalArgumentException("Unknown id - ${item.id}")
        }
        val arguments = ControllerArguments()
        arguments.put("extra_location_id", locationId)
        navigationEvent.emit(ActivityResultEvent(requestCode, arguments))
    }

    // 13 and 14 are the request codes of the weather screens opened from the item list
    fun onResultReceived(requestCode: Int) {
        if (requestCode == 13 || requestCode == 14) {
            updateWeather()
        }
    }

    /**
     * False in geo mode, where updateWeather publishes an empty list.
     */
    fun hasItems(): Boolean {
        return itemsSignal.value.isNotEmpty()
    }

    companion object
}
