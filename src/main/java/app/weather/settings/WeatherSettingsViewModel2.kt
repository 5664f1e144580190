/*
 * Backs the weather settings screen for the current location. The constructor loads that location,
 * and buildItems publishes two rows through title: current weather and forecast. openItem sends an
 * ActivityResultEvent carrying the location id to onActivityOpen, so that callback must be
 * assigned before any row is opened. onLocationChanged refreshes the name and rows, and onStop and
 * onDispose clear both observables.
 */
package app.weather.settings

import app.locale.LocaleManager
import app.location2.LocationInfo
import app.location2.WeatherStation
import app.weather2.AppSettings
import controller.ControllerArguments
import rs.core.event.ObservableValue
import rs.lib.mp.ui.ScopedViewModel
import navigation.ActivityResultEvent
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class WeatherSettingsViewModel2 : ScopedViewModel() {
    /**
     * Being lateinit, calling openItem before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onActivityOpen: (ActivityResultEvent) -> Unit
    private val title = ObservableValue<List<PropertyViewState>>(emptyList())
    /**
     * Holds this fixed text until onLocationChanged replaces it with the location name.
     */
    private val appName = ObservableValue("YoWindow")
    private val settings = WeatherSettingsUtil()

    init {
        // Later calls to requireLocation throw if this loaded no location.
        this.settings.loadLocation()
    }

    private fun clearTitles() {
        this.title.clear()
        this.appName.clear()
    }

    private fun requireLocation(): LocationInfo {
        return checkNotNull(settings.currentLocationInfo)
    }

    private fun buildItems() {
        val items = ArrayList<PropertyViewState>()
        val item = PropertyViewState(true, 0, LocaleManager.getString("Current weather"))
        var label: String
        // With a station, the row shows its summary; otherwise it shows the name of the location's
        // "current" provider, or of the default provider.
        val station = requireLocation().getStation()
        if (station == null) {
            val value = requireLocation().getProviderId("current")
            val settingOrDefault = AppSettings.getProviderNameFor("current", value ?: AppSettings.getDefaultProvider("current"))
            label = settingOrDefault ?: ""
        } else {
            label = StationsInfoSummaryUtil.buildStationSummary(station)
        }
        item.s = label
        items.add(item)
        val item2 = PropertyViewState(true, 1, LocaleManager.getString("Weather forecast"))
        // The forecast row shows the provider id, not a display name.
        item2.s = settings.getForecastProviderId()
        items.add(item2)
        this.title.value = items
    }

    fun getTitle(): ObservableValue<List<PropertyViewState>> = title

    fun getStation(): WeatherStation? {
        return requireLocation().getStation()
    }

    fun getAppName(): ObservableValue<String> {
        return this.appName
    }

    fun refresh() {
        buildItems()
    }

    // Index 0 opens the current weather settings, index 1 the forecast settings.
    fun openItem(index: Int) {
        // Index 0 maps to type 1 and index 1 to type 2; any other index throws.
        var type = 1
        if (index != 0) {
            if (index != 1) {
                throw IllegalArgumentException("Unknown item $index")
            }
            type = 2
        }

        val args = ControllerArguments()
        // ForecastSettingsViewModel.applyArguments reads this key to switch to per-location mode.
        args.putString("extra_location_id", requireLocation().id)
        val event = ActivityResultEvent(type, args)
        onActivityOpen(event)
    }

    fun onLocationChanged() {
        appName.value = requireLocation().name
        buildItems()
    }

    fun onStop() {
        clearTitles()
    }

    override fun onDispose() {
        clearTitles()
    }

    companion object {
    }
}
