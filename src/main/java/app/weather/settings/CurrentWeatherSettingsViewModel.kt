/*
 * Drives a settings screen where the user picks the source of a location's current weather: either
 * a provider from one list or a weather station from another, with at most one of the two selected
 * at a time. initArguments must run first: it loads the location into WeatherSettingsUtil, sets
 * the header and builds both list controllers, whose item changes come back through onItemUpdated.
 * Provider clicks, station clicks and map results update the selection, and applyChanges2 decides
 * on leaving whether to commit, ask for confirmation or offer the forecast dialog. With an
 * "extra_location_id" argument the settings are written for that location; without it the global
 * AppSettings choice is written. The view is reached only through the nullable callback
 * properties, which onDispose clears.
 */
package app.weather.settings

import callback.BooleanCallback
import controller.ControllerArguments
import debug.DebugFlags
import activity.ActivityResultData
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import loading.LoadState
import app.locale.LocaleManager
import app.location2.WeatherStation
import app.analytics.Logger
import rs.core.event.ObservableValue
import rs.core.print
import rs.lib.mp.ui.ScopedViewModel
import app.model.StoreConfig
import app.time.TimeUtils
import app.weather2.AppSettings
import yo.lib.mp.model.YoModel

class CurrentWeatherSettingsViewModel : ScopedViewModel() {
    /**
     * Kept so isStationSettingsAllowed can read "allow_station_settings" after setup.
     */
    private var launchArgs: ControllerArguments? = null
    /**
     * Header text, set once in initArguments to "Current weather", with " - <location name>" added
     * when a location id was passed.
     */
    private val headerController = ObservableValue("")
    private val title = LocaleManager.getString("Weather service")
    private val titlePage = SectionHeaderItem(title, "p")
    /**
     * Snapshot of the provider controller's items, copied once in setupProviderList; the selected
     * item is found by scanning this list.
     */
    private val providerItems = mutableListOf<ProviderItem>()
    private lateinit var providerListController: CurrentWeatherProviderListController
    /**
     * Built on first access, so getTitle runs then; it throws if no current location was loaded,
     * which means initArguments must run before mapPage is read.
     */
    private val mapPageLazy = lazy {
        SectionHeaderItem(getTitle(), "s").apply {
            isExpanded = StoreConfig.isFree()
            subtitle = LocaleManager.getString("Map")
        }
    }

    val mapPage: SectionHeaderItem
        get() = mapPageLazy.value

    /**
     * Live view of the station controller's list; reading it before initArguments throws, because
     * stationListController is lateinit.
     */
    val stationItems: List<StationItem>
        get() = stationListController.items

    public val stationListState: LoadState
        get() = stationListController.loadState

    private val addStationItemLazy = lazy {
        TaggedItem(
            type = WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
            text = LocaleManager.getString("Add your weather station")
        )
    }

    private val weatherModel = WeatherSettingsUtil()
    /**
     * True when the screen was opened for one location by id; it switches saving from global
     * settings to that location's settings.
     */
    private var hasExtraLocation = false

    /**
     * Set by a provider click and cleared by a station selection; applyChanges2 commits nothing
     * unless it is set or a station is selected.
     */
    private var providerChanged = false
    private lateinit var stationListController: StationListController
    /**
     * Set only when the forecast dialog is accepted without a location id; saveProviderSelection
     * then also clears the location's "forecast" setting.
     */
    private var forecastChosen = false
    /**
     * Once set, shouldRecommendForecast returns false for the rest of this screen's life.
     */
    private var forecastDismissed = false

    private var onProviderChanged: ((ProviderItem) -> Unit)? = null
    var onItemUpdated: ((TaggedItem) -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    var onStationSelectedListener: ((StationItem) -> Unit)? = null
    var onForecastDialogRequested: ((DeniedEvent) -> Unit)? = null
    var onConfirmRequested: ((String) -> Unit)? = null
    var onLinkOpenRequested: ((String) -> Unit)? = null
    var onStationMapRequested: ((ActivityResultEvent) -> Unit)? = null
    var onPremiumRequired: (() -> Unit)? = null
    var onPrivateStationWarning: ((DeniedEvent) -> Unit)? = null

    val providerList: List<ProviderItem>
        get() = providerItems

    val titlePage2: SectionHeaderItem
        get() = titlePage

    val addStationItem: TaggedItem
        get() = addStationItemLazy.value

    val currentProvider: String
        get() = providerListController.selectedProviderId

    val headerController2: ObservableValue<String>
        get() = headerController

    /**
     * Example: a location named "Oslo" gives "Oslo - Weather stations", with the second part
     * localized; throws if no current location is loaded.
     */
    fun getTitle(): String =
        "${checkNotNull(weatherModel.currentLocationInfo).name} - ${
            LocaleManager.getString(
                "Weather stations"
            )
        }"

    private fun setupProviderList() {

        // Both location infos must already be loaded by initArguments, or checkNotNull throws
        // here.
        val weatherSettings = weatherModel

        val homeLoc = checkNotNull(weatherSettings.homeLocationInfo)

        val currentLoc = checkNotNull(weatherSettings.currentLocationInfo)
        // The global "current" provider is the start value; a location opened by id uses its own
        // setting instead, and either one falls back to "default" when missing.
        var value = AppSettings.getProviderId("current")
        if (hasExtraLocation) {
            value = currentLoc.getProviderId("current")
        }
        if (value == null) {
            value = "default"
        }

        // A location bound to a station has no provider preselected
        val placeholderText = if (currentLoc.getStation() != null) "" else value
        providerListController = CurrentWeatherProviderListController(
            homeLoc,
            placeholderText
        )

        // Registered before loadWeatherAsync, so item updates that arrive from the load reach the
        // view.
        providerListController.itemsSignal.on { providerItem: ProviderItem ->
            onItemUpdated?.invoke(providerItem)
            onProviderChanged?.invoke(providerItem)
        }

        // Cleared first, so a repeated setup does not duplicate entries.
        providerItems.clear()
        providerItems.addAll(providerListController.items)

        providerListController.loadWeatherAsync()

    }


    private fun setupStationList() {

        // Station search uses the location's coordinates, so the location must be loaded before
        // this runs.
        val extraStationArgs = buildStationArgs()

        val owner = StationListController(extraStationArgs)

        stationListController = owner

        // The callback receives an untyped item and casts it to StationItem; anything else would
        // throw ClassCastException.
        stationListController.itemListener = BooleanCallback {
            val item = it as StationItem
            onItemUpdated?.invoke(item)
        }

        // When the launch arguments turn station settings off, the controller is still created but
        // no stations are loaded, so the station list stays empty.
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    /**
     * Must be the first call, because every other member uses the controllers or the location that
     * it sets up.
     */
    fun initArguments(extraControllerArgs: ControllerArguments?) {

        launchArgs = extraControllerArgs

        val extraSelectedLocationId = extraControllerArgs?.getString("extra_location_id")
        if (extraSelectedLocationId == null) {
            // No location id: the default location is loaded and later saves go to the global
            // settings.
            weatherModel.loadLocation()

            headerController.value = LocaleManager.getString("Current weather")
        } else {
            hasExtraLocation = true
            weatherModel.setLocation(extraSelectedLocationId)

            val locationInfo = checkNotNull(weatherModel.currentLocationInfo)
            headerController.value =
                "${LocaleManager.getString("Current weather")} - ${locationInfo.name}"
        }

        // Providers before stations; both rely on the location chosen above.
        setupProviderList()
        setupStationList()
    }

    fun onActivityResult(result: ActivityResultData) {
        // Request code 11 is the one used in onStationMapClicked. A station id that is not in the
        // list is ignored.
        if (result.requestCode == 11) {

            val stationIdExtra = result.arguments.getString("station_id")
            val stationItem =
                stationListController.items.find { it.id == stationIdExtra }
                    ?: return

            selectStationItem(stationItem)

            onStationSelectedListener?.invoke(stationItem)
        }
    }

    /**
     * Replaces the station controller's change listener; passing null removes it.
     */
    fun setStationFilter(value: (() -> Unit)?) {
        stationListController.changeListener = value
    }

    fun setProvider(value: String) {
        providerListController.selectProvider(value)
    }

    /**
     * Resets providerChanged and clears every selection in both lists before marking the one
     * station, so at most one item stays selected.
     */
    private fun selectStationItem(stationItem: StationItem) {

        providerChanged = false

        deselectProviderItem()
        deselectStationItem()

        // Looked up by id in the live list, because the selected flag must be set on the list's
        // own instance, which may differ from the one passed in.
        stationItems.firstOrNull { it.id == stationItem.id }?.let {
            it.selected = true
            onItemUpdated?.invoke(it)
        }

        onStationSelected(stationItem)
    }

    /**
     * The provider name is looked up at call time; an empty string is used when AppSettings has no
     * name.
     */
    private fun showForecastRecommendation() {
        val message = LocaleManager.formatString(
            "Receive Weather Forecast from \"{0}\" as well?",
            AppSettings.getProviderName("rallelix") ?: ""
        )
        onForecastDialogRequested?.invoke(DeniedEvent().apply {
            this.message = message
            // Per-location mode writes the forecast choice to the location, commits and always
            // finishes. In global mode tryCommitProvider may show a confirmation instead, and
            // finishing then waits for onConfirmSaveCurrent or onConfirmSaveNot.
            onAccept = {
                if (hasExtraLocation) {
                    weatherModel.selectForecastProvider("rallelix", true)
                    commitSelection()
                    onFinish?.invoke()
                } else {
                    forecastChosen = true
                    AppSettings.setSelectedProvider("forecast", "rallelix")
                    if (tryCommitProvider()) {
                        onFinish?.invoke()
                    }
                }
            }
            // Declining commits the current provider without changing the forecast provider.
            onDecline = {
                if (tryCommitProvider()) {
                    onFinish?.invoke()
                }
            }
            onDismiss = {
                forecastDismissed = true
            }
        })
    }

    /**
     * With clearForecast true, the location's own "current" setting is removed so the global
     * choice applies. The "forecast" setting is removed only if "rallelix" was just chosen as the
     * forecast provider.
     */
    private fun saveProviderSelection(clearForecast: Boolean) {
        if (clearForecast) {
            weatherModel.clearSetting("current")
            if (forecastChosen) {
                weatherModel.clearSetting("forecast")
            }
        }
        // Runs in both branches, so the global "current" provider is always written.
        AppSettings.setSelectedProvider("current", currentProvider)
    }

    /**
     * Returns false and shows a confirmation when the location has its own "current" setting,
     * since saving globally would not affect it; otherwise saves globally and returns true.
     */
    private fun tryCommitProvider(): Boolean {
        return if (weatherModel.getSettingValue("current") != null) {
            showConfirmMessage()
            false
        } else {
            saveProviderSelection(false)
            true
        }
    }

    private fun commitSelection() {
        // The third argument is passed as true. The second is true only when no station is
        // selected; a selected station brings its own provider, as selectStation stored it.
        val station = stationItems.firstOrNull { it.selected }
        weatherModel.selectCurrentProvider(station?.providerId ?: currentProvider, station == null, true)
    }

    /**
     * A true result means the view model has shown a dialog or already called onFinish; false
     * leaves the back press to the caller.
     */
    fun onBackPressed(): Boolean {
        print("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges2()
    }

    fun onLinkClick() {
        print("CurrentWeatherSettingsViewModel", "onLinkClick")
        onLinkOpenRequested?.invoke("https://www.pwsweather.com")
    }

    /**
     * The first placeholder gets the chosen provider's display name and the second gets the
     * location name.
     */
    private fun showConfirmMessage() {
        onConfirmRequested?.invoke(
            LocaleManager.formatString(
                "Do you want to use \"{0}\" for \"{1}\"?",
                currentLocationName(),
                weatherModel.currentLocationInfo?.name ?: ""
            )
        )
    }

    /**
     * Clears the location's own setting so the global provider applies to it too.
     */
    fun onConfirmSaveCurrent() {
        saveProviderSelection(true)
        onFinish?.invoke()
    }

    /**
     * Keeps the location's own setting and only updates the global choice.
     */
    fun onConfirmSaveNot() {
        saveProviderSelection(false)
        onFinish?.invoke()
    }

    /**
     * Selecting a provider clears any station selection, and in per-location mode it also removes
     * the location's station binding, so the provider is the only source left.
     */
    fun onProviderSelected(v: ProviderItem) {
        print("CurrentWeatherSettingsViewModel", "onProviderSelected: $v")

        val id = v.id

        setProvider(id)

        providerChanged = true

        deselectStationItem()

        if (hasExtraLocation) {
            weatherModel.selectStation(null, null, true)
        }

        validateSelection()
    }

    fun refreshStations() {
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    /**
     * Stations flagged by isAerisSupported need an unlimited license; without one nothing is
     * selected and onPremiumRequired fires instead.
     */
    fun onStationClicked(v: StationItem) {

        if (v.isAerisSupported() && !YoModel.licenseManager.isUnlimited) {
            onPremiumRequired?.invoke()
            return
        }

        val stationInfo = v.stationInfo
        // Network stations are selected only after the user accepts the warning; if the dialog is
        // declined, the selection stays unchanged.
        if (stationInfo != null && stationInfo.isNetworkStation()) {

            val event = DeniedEvent()
            val message = buildPrivateStationMessage(stationInfo)
            event.message = message
            event.onAccept = { selectStationItem(v) }
            onPrivateStationWarning?.invoke(event)

        } else {
            selectStationItem(v)
        }
    }

    /**
     * Delegates to the station controller, which decides whether a weather request is needed.
     */
    fun onStationLongClick(item: StationItem) {
        stationListController.requestWeatherIfNeeded(item)
    }

    fun onStationMapClicked() {

        print("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")

        // If no location is loaded the method returns without an event, even though coordinates
        // were already read.
        val coord = weatherModel.getLocationCoordinates()
        val locationInfo = weatherModel.currentLocationInfo ?: return

        // Uses the same request code that onActivityResult checks when the map returns a station
        // id.
        val item = ActivityResultEvent(
            11,
            LorbeRiaViewModel.createLocationArgs(
                coord.latitude,
                coord.longitude,
                locationInfo.id
            )
        )

        onStationMapRequested?.invoke(item)
    }

    /**
     * Throws for a locked station, so callers must check the license first, as onStationClicked
     * does.
     */
    fun onStationSelected(v: StationItem) {

        print("CurrentWeatherSettingsViewModel", "onStationSelected: $v")

        if (v.isAerisSupported() && !YoModel.licenseManager.isUnlimited) {
            throw IllegalStateException("Locked station selected")
        }

        deselectProviderItem()

        // An item with an empty id passes a null id; any other item passes its providerId together
        // with its station info.
        val id = if ("" == v.id) null else v.providerId
        val station = v.stationInfo
        weatherModel.selectStation(id, station, true)

        validateSelection()
    }

    /**
     * Per-location mode: with no station and no provider change it returns false; with no station
     * and a forecast recommendation due it shows the dialog; any other case commits and finishes.
     * Example: provider "rallelix" chosen, forecast not "rallelix", no station selected, so the
     * dialog is shown and the method returns true.
     */
    fun applyChanges2(): Boolean {

        val stationSelected = hasSelectedStation()

        if (hasExtraLocation) {
            return when {
                !stationSelected && !providerChanged -> false
                !stationSelected && shouldRecommendForecast() -> {
                    showForecastRecommendation()
                    true
                }

                else -> {
                    commitSelection()
                    onFinish?.invoke()
                    true
                }
            }
        }

        print(
            "applyChanges(), providerChanged=$providerChanged" +
                    ", stationSelected=$stationSelected" +
                    ", shouldShowRallelixRecommendation=${shouldRecommendForecast()}"
        )

        // In global mode a selected station, or no provider change at all, returns false without
        // committing anything here.
        if (!providerChanged || stationSelected) return false

        if (shouldRecommendForecast()) {
            showForecastRecommendation()
            return true
        }

        // True is returned while a confirmation dialog is open; after a direct save it returns
        // false, so the caller handles the back press itself.
        if (!tryCommitProvider()) return true

        return false
    }

    /**
     * Only the first selected item is cleared; validateSelection is what keeps more than one from
     * being selected.
     */
    private fun deselectProviderItem() {
        providerItems.firstOrNull { it.selected }?.let {
            it.selected = false
            onItemUpdated?.invoke(it)
        }
    }

    private fun deselectStationItem() {
        stationItems.firstOrNull { it.selected }?.let {
            it.selected = false
            onItemUpdated?.invoke(it)
        }
    }

    /**
     * Returns a provider display name, not a location name: "default" is first resolved through
     * AppSettings.getDefaultProvider("current"), and a missing name becomes "".
     */
    private fun currentLocationName(): String {
        val id = currentProvider
        val providerId = if (id == "default") {
            AppSettings.getDefaultProvider("current")
        } else {
            id
        }
        return AppSettings.getProviderName(providerId) ?: ""
    }

    /**
     * After the forecast dialog is dismissed it is not offered again on this screen. Otherwise it
     * is offered when a "rallelix" current provider is chosen and the forecast provider is not
     * already "rallelix".
     */
    private fun shouldRecommendForecast(): Boolean {
        if (forecastDismissed) return false
        val currentId = currentProvider
        // Per-location mode compares with the location's own forecast setting; global mode
        // compares with the global forecast provider.
        return if (hasExtraLocation) {
            ("rallelix" == currentId || "rallelix-nowcasting" == currentId) &&
                "rallelix" != weatherModel.getSettingValue("forecast")
        } else {
            ("rallelix" == currentId || "rallelix-nowcasting" == currentId) &&
                "rallelix" != AppSettings.getProviderId("forecast")
        }
    }

    private fun hasSelectedStation() = stationItems.any { it.selected }

    /**
     * Defaults to true when there are no launch arguments or the key is missing.
     */
    private fun isStationSettingsAllowed() = launchArgs?.getBoolean("allow_station_settings", true) ?: true

    private fun buildStationArgs() = ControllerArguments().apply {
        val coord = weatherModel.getLocationCoordinates()
        putDouble("extraLatitudeId", coord.latitude)
        putDouble("extraLongitudeId", coord.longitude)

        // Coordinates are always added; the location id and the night flag only when a current
        // location is loaded.
        weatherModel.currentLocationInfo?.let {
            putString("extraCityResolvedId", it.id)
            putBoolean("extraIsNight", weatherModel.needsRefresh(TimeUtils.now(), it))
        }
    }

    /**
     * Checks the rule that at most one provider or station is selected across both lists, but only
     * when debug flags are on; on failure it logs both list sizes and throws.
     */
    fun validateSelection() {
        if (DebugFlags.enabled) {
            val providerSelected = providerItems.filter { it.selected }.size
            val stationSelected = stationItems.filter { it.selected }.size
            if (providerSelected + stationSelected > 1) {
                Logger.setIntKey("providerItems.size", providerItems.size)
                Logger.setIntKey("stationItems.size", stationItems.size)
                throw IllegalStateException("too many items selected")
            }
        }
    }

    companion object {
        /**
         * trimIndent drops the leading and trailing blank lines and the five-space indent, leaving
         * the warning followed by two line breaks and then the question. The station is named
         * "<lookupId> <name>" unless both are equal; for example lookupId "A1" and name "Hill"
         * give "A1 Hill", while equal values give just the name, or "" if it is null.
         */
        fun buildPrivateStationMessage(stationInfo: WeatherStation): String {
            val name = stationInfo.lookupId + " " + stationInfo.name
            return ("\n     " +
                    LocaleManager.formatString("Private Weather Stations may not be reliable.") +
                    "\n\n\n     ").trimIndent() +
                    LocaleManager.formatString("Do you really want to receive the weather from \"{0}\"?", if (stationInfo.lookupId == stationInfo.name) kotlin.run {
                stationInfo.name ?: ""
            } else name)
        }
    }

    /**
     * Both lateinit controllers are used here, so disposing a view model whose initArguments never
     * ran throws; the callbacks are nulled so later controller events cannot reach the view.
     */
    override fun onDispose() {
        providerItems.clear()
        headerController.dispose()
        onProviderChanged = null
        onItemUpdated = null
        onFinish = null
        onForecastDialogRequested = null
        onConfirmRequested = null
        onLinkOpenRequested = null
        onStationMapRequested = null
        onStationSelectedListener = null
        onPremiumRequired = null
        onPrivateStationWarning = null
        providerListController.flushSignals()
        stationListController.clearListeners()
    }
}
