/*
 * Backs a weather settings screen with observable states: current-weather, forecast and summary
 * sections, a location item, and water-temperature, UV-index and rain-chance switches.
 * onViewCreated loads the location into the settings store and builds every state. Activity
 * results, settings changes and the Rallelix switch later rebuild all of them or some of them.
 * Providers are read globally from AppSettings and per location from the store's overrides, keyed
 * "current" and "forecast". getCurrentLocation throws until loadLocation has run, so the section
 * updates depend on onViewCreated being called first.
 */
package app.weather.settings

import app.locale.LocaleManager
import app.location2.LocationInfo
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import app.ui.items.ParameterItem
import options.SwitchState
import app.weather2.AppSettings
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.print
import rs.lib.mp.ui.ScopedViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class WeatherSettingsViewModel : ScopedViewModel() {
    companion object {

        private const val TAG = "WeatherSettingsViewModel"
        /**
         * These ids become the PropertyViewState ids, and onPropertyClick maps them to result
         * codes 1, 2 and 3.
         */
        const val PROPERTY_CURRENT_WEATHER: Int = 0
        const val PROPERTY_FORECAST: Int = 1
        const val PROPERTY_LOCATION_RESOLVER: Int = 5
    }
    /**
     * Holds the loaded location and its per-location provider overrides; a null override value
     * means the location has none for that kind.
     */
    private val settingsStore = WeatherSettingsUtil()
    /**
     * Receives the hint built by showParameterHint; confirmListener below receives the question
     * from confirmRallelixSwitch. Both are nulled in onDispose.
     */
    var hintListener: ((DeniedEvent) -> Unit)? = null
    var confirmListener: ((DeniedEvent) -> Unit)? = null


    /**
     * Each observable starts with a placeholder built with false; the update methods replace it
     * with a new instance built with true rather than mutating it.
     */
    val currentSection = ObservableValue(PropertyViewState(false))

    val forecastSection = ObservableValue(PropertyViewState(false))

    val locationItem = ObservableValue(ParameterItem(false))
    val waterTempSwitch = ObservableValue(SwitchState(false))
    val uvIndexSwitch = ObservableValue(SwitchState(false))
    val rainChanceSwitch = ObservableValue(SwitchState(false))

    val summarySection = ObservableValue(PropertyViewState(false))



    /**
     * Emits the ActivityResultEvent chosen in onPropertyClick.
     */
    val events = FunctionSignal()
    /**
     * Passing true drops this location's "current" and "forecast" overrides before the global
     * providers are set to Rallelix, so the location falls back to them; the sections are then
     * rebuilt so the UI matches the new providers.
     */
    private fun reloadItems(clearLocationInstalled: Boolean) {
        if (clearLocationInstalled) {
            settingsStore.clearSetting("current")
            settingsStore.clearSetting("forecast")
        }
        AppSettings.setSelectedProvider("current", "rallelix-nowcasting")
        AppSettings.setSelectedProvider("forecast", "rallelix")
        updateSwitchItems()
        updateCurrentSection()
        updateForecastSection()
        updateSummarySection()
    }

    /**
     * A station on the location takes precedence over the "current" provider name; with no station
     * and no provider, the localized "Default" is used.
     */
    private fun buildLocationSummary(): String {
        val builder = StringBuilder()
        val provider = getCurrentLocation().getProviderId("current")
        val station = getCurrentLocation().getStation()
        if (station != null) {
            val summary = StationsInfoSummaryUtil.buildStationSummary(station)
            builder.append(summary)
        } else {
            builder.append(getProviderName(provider))
        }
        return builder.toString()
    }

    private fun isRallelixProvider(provider: String?): Boolean {
        return "rallelix" == provider || "rallelix-nowcasting" == provider
    }
    private fun getProviderName(provider: String?): String {
        // A null id gives "Default", while an id with no known name gives an empty string.
        return if (provider == null) LocaleManager.getString("Default") else AppSettings.getProviderName(provider) ?: ""
    }

    private fun isRainChanceAvailable(): Boolean {
        // Reads the request provider, whereas areNowcastingServicesSupported reads the provider
        // id.
        val isRallelixForecast = isRallelixProvider(AppSettings.getRequestProvider("forecast"))
        val providerId = settingsStore.getSettingValue("forecast")
        // `&&` binds tighter than `||`: rain chance is offered when the resolved forecast provider
        // is Rallelix, or when this location explicitly overrides forecast with a Rallelix id.
        return providerId != null && isRallelixProvider(providerId) || isRallelixForecast
    }

    private fun areNowcastingServicesSupported(): Boolean {
        // Both global providers must be Rallelix; for example, forecast "rallelix" with current
        // "other" returns false and locks the water and UV switches.
        val isRallelixForecast = isRallelixProviderName(AppSettings.getProviderId("forecast")) &&
                isRallelixProviderName(AppSettings.getProviderId("current"))

        val currentWeatherProviderId = settingsStore.getSettingValue("current")
        val forecastProviderId = settingsStore.getSettingValue("forecast")
        // A null per-location override counts as Rallelix, since the location then inherits the
        // global provider checked above; an explicit non-Rallelix id for either kind disables the
        // nowcasting switches.
        val isRallelixSeparateForecast = (currentWeatherProviderId == null || isRallelixProviderName(currentWeatherProviderId))
                && (forecastProviderId == null || isRallelixProviderName(forecastProviderId))

        return isRallelixForecast && isRallelixSeparateForecast
    }

    private fun updateCurrentSection() {
        // Shows the location's station summary when it has a station; otherwise it shows the
        // global current provider's name, or "Default" when that provider is null.
        currentSection.setValue(PropertyViewState(true, PROPERTY_CURRENT_WEATHER, LocaleManager.getString("Current weather")).also { state ->
            val providerId = AppSettings.getProviderId("current")
            val station = getCurrentLocation().getStation()
            state.s = station?.let { StationsInfoSummaryUtil.buildStationSummary(it) }
                ?: (if (providerId != null) AppSettings.getProviderName(providerId) ?: "" else LocaleManager.getString("Default"))
        })
    }

    private fun updateForecastSection() {
        val providerId = AppSettings.getProviderId("forecast")
        // Unlike the current section, an id without a known name falls back to "Default" rather
        // than to an empty string.
        val name = if (providerId != null) {
            AppSettings.getProviderName(providerId) ?: LocaleManager.getString("Default")
        } else {
            LocaleManager.getString("Default")
        }
        forecastSection.setValue(PropertyViewState(true, PROPERTY_FORECAST, LocaleManager.getString("Weather forecast")).also { state ->
            state.s = name
        })
    }

    private fun updateSummarySection() {
        // Titled with the location's name, and built from the location's own overrides rather than
        // the global providers.
        val section = PropertyViewState(true, PROPERTY_LOCATION_RESOLVER, settingsStore.currentLocationInfo?.name).also { state ->
            val builder = StringBuilder()
            val currentWeatherProviderId = getCurrentLocation().getProviderId("current")
            val forecastProviderId = getCurrentLocation().getProviderId("forecast")
            // Only when the location has no overrides and no station does the text become plain
            // "Default"; for example, current "rallelix-nowcasting" with a null forecast gives
            // "<current name> / Default".
            if (currentWeatherProviderId == null && forecastProviderId == null && getCurrentLocation().getStation() == null) {
                builder.append(LocaleManager.getString("Default"))
            } else {
                builder.append(buildLocationSummary())
                builder.append(" / ")
                builder.append(getProviderName(forecastProviderId))
            }
            state.s = builder.toString()
        }
        summarySection.setValue(section)
    }

    private fun updateLocationItem() {
        val locationManager = YoModel.locationManager
        locationItem.setValue(ParameterItem(true).also { item ->
            item.title = LocaleManager.getString("Fix Weather")
            // Checked only when the selected location id is "#home".
            item.isChecked = ("#home" == locationManager.selectedLocationId)
        })
    }

    private fun updateSwitchItems() {
        // Computed once and shared by the water-temperature and UV-index switches.
        val nowcastingSwitchEnabled = areNowcastingServicesSupported()
        val waterTemp = SwitchState(true).also { item ->
            item.id = 2
            item.title = LocaleManager.getString("Water temperature")
            item.setAvailable(nowcastingSwitchEnabled)
            // A switch is locked exactly when it is unavailable.
            item.isLocked = !item.isAvailable()
        }
        waterTempSwitch.setValue(waterTemp)

        val uvIndex = SwitchState(true).also { item ->
            item.id = 3
            item.title = LocaleManager.getString("UV index")
            item.setAvailable(nowcastingSwitchEnabled)
            item.isLocked = !item.isAvailable()
        }
        uvIndexSwitch.setValue(uvIndex)

        val rainChance = SwitchState(true).also { item ->
            item.id = 4
            item.title = LocaleManager.getString("Rain chance")
            item.setAvailable(isRainChanceAvailable())
            item.isLocked = !item.isAvailable()
        }
        rainChanceSwitch.setValue(rainChance)
    }


    /**
     * Throws IllegalStateException when no location has been loaded into the store.
     */
    fun getCurrentLocation(): LocationInfo = settingsStore.currentLocationInfo ?: throw IllegalStateException("Required value was null.")


    fun onActivityResult(resultCode: Int): Boolean {
        print(TAG, "handleActivityResult: $resultCode")
        // Codes 1 and 2 apply the store's settings, code 3 only refreshes, and any other code
        // returns false without rebuilding anything.
        when (resultCode) {
            1, 2 -> {
                settingsStore.applySettings()
            }

            3 -> {}
            else -> {
                return false
            }
        }
        updateCurrentSection()
        updateForecastSection()
        updateSwitchItems()
        updateSummarySection()
        return true
    }

    fun isRallelixProviderName(name: String?): Boolean {
        return "rallelix" == name || "rallelix-nowcasting" == name
    }

    /**
     * The hint is only raised for parameters that need Rallelix; the message names the parameter and
     * asks the user to switch providers.
     */
    fun showParameterHint(isHintParameter: Boolean, state: ParameterItem) {
        // With no hint needed, no event is built and hintListener is not called.
        if (!isHintParameter) {
            // No need to alert user.
            return
        }
        // The Rallelix name falls back to an empty string when AppSettings has none.
        val messageFormat = LocaleManager.formatString(
            "Parameter \"{0}\" is provided by \"{1}\" weather service only.",
            state.title.toString(),
            AppSettings.getProviderName("rallelix") ?: ""
        )
        val confirmationQueryFormat = LocaleManager.formatString("Receive weather from \"{0}\"?", AppSettings.getProviderName("rallelix") ?: "")
        val event = DeniedEvent()
        // The statement and the question are separated by a blank line.
        event.message = """$messageFormat

$confirmationQueryFormat"""
        hintListener?.invoke(event)
    }
    

    fun reloadWeather() {
        // Clears this location's overrides first, so the location inherits the Rallelix providers
        // set in reloadItems.
        reloadItems(true)
    }

    fun refreshSwitches() {
        updateSwitchItems()
    }

    fun onPropertyClick(propertyId: Int) {
        print(TAG, "onPropertyClick: $propertyId")
        events.emit(
            when (propertyId) {
                // Codes 1 to 3 match those handled by onActivityResult; an unknown id emits -1,
                // which onActivityResult would reject with false.
                PROPERTY_CURRENT_WEATHER -> ActivityResultEvent(1)
                PROPERTY_FORECAST -> ActivityResultEvent(2)
                PROPERTY_LOCATION_RESOLVER -> ActivityResultEvent(3)
                else -> ActivityResultEvent(-1)
            }
        )
    }

    fun onViewCreated() {
        print(TAG, "onViewCreated")
        // Has to run before the updates, because updateCurrentSection and updateSummarySection
        // call getCurrentLocation.
        settingsStore.loadLocation()
        updateCurrentSection()
        updateForecastSection()
        updateLocationItem()
        updateSwitchItems()
        updateSummarySection()
    }

    override fun onDispose() {
        // Every ObservableValue and the events signal are disposed, and both listeners are dropped
        // so no more hints or confirmations are sent.
        waterTempSwitch.dispose()
        uvIndexSwitch.dispose()
        rainChanceSwitch.dispose()
        currentSection.dispose()
        forecastSection.dispose()
        locationItem.dispose()
        events.dispose()
        hintListener = null
        confirmListener = null
        summarySection.dispose()
    }

    fun onViewDestroyed() {
        print(TAG, "onViewDestroyed")
    }

    fun onSettingsChanged() {
        // Only the switches are rebuilt; the sections keep their last values.
        updateSwitchItems()
    }

    fun confirmRallelixSwitch() {
        val currentProviderId = settingsStore.getSettingValue("current")
        val forecastProviderId = settingsStore.getSettingValue("forecast")
        // Confirmation is only asked when the location explicitly overrides a kind with a
        // non-Rallelix provider; with no overrides, or only Rallelix ones, the switch is applied at
        // once via reloadItems(false).
        val hasNowcastingServices = forecastProviderId != null && !isRallelixProviderName(forecastProviderId) ||
                currentProviderId != null && !isRallelixProviderName(currentProviderId)
        // With the question raised, nothing is changed here; reloadItems is not called on this
        // path.
        if (hasNowcastingServices) {
            val event = DeniedEvent()
            // The location name falls back to an empty string when no location is loaded.
            event.message = LocaleManager.formatString("Do you want to use \"{0}\" for \"{1}\"?", AppSettings.getProviderName("rallelix") ?: "", settingsStore.currentLocationInfo?.name ?: "")
            confirmListener?.invoke(event)
            return
        }
        reloadItems(false)
    }

}
