/*
 * Holds the forecast provider choice, either for the app as a whole or for one location named in
 * the controller arguments. applyArguments loads the location, title and preselected provider, so
 * it must run before items is first read. onItemSelected records the pick. applyChanges then
 * stores it in one of three ways: on the location directly when one was passed in, through
 * confirmRequest when the location already has its own forecast value, or as the app-wide setting
 * otherwise. onResetLocation and onKeepLocation are the two answers to that confirmation.
 */
package app.weather.settings

import app.locale.LocaleManager
import app.location2.LocationCache
import app.location2.LocationInfo
import app.weather2.AppSettings
import controller.ControllerArguments
import debug.DebugFlags
import rs.core.event.ObservableValue
import rs.core.print
import rs.lib.mp.ui.ScopedViewModel
import app.ui.DeniedEvent
import yo.lib.mp.model.YoModel

// View model for the list of forecast providers.
class ForecastSettingsViewModel : ScopedViewModel() {
    /**
     * Called with a DeniedEvent asking the user to confirm; the caller answers through
     * onResetLocation or onKeepLocation.
     */
    @JvmField
    var confirmRequest: ((DeniedEvent) -> Unit)? = null
    /**
     * Runs after a per-location save or a dialog answer; the plain app-wide save in applyChanges
     * does not run it.
     */
    @JvmField
    var appliedCallback: (() -> Unit)? = null
    @JvmField
    val title = ObservableValue<String>("")
    private val serviceName = LocaleManager.getString("Weather service")
    /**
     * Built once on first read, so the selected flags reflect selectedProvider at that moment and
     * later picks do not update them.
     */
    val items: List<ProviderItem> by lazy { createItems() }
    private var selectedProvider: String? = "default"
    /**
     * Becomes true only when a different id is picked, and nothing here sets it back to false.
     */
    private var selectionChanged = false
    /**
     * True once applyArguments received a location id; applyChanges then saves to that location
     * without asking.
     */
    private var locationFromIntent = false
    private val settings = WeatherSettingsUtil()

    /**
     * @param resetLocationSettings true to clear the location's own forecast setting before saving
     */
    private fun saveChanges(resetLocationSettings: Boolean) {
        print("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        // Clearing the location's own value lets the new app-wide value take effect there.
        if (resetLocationSettings) {
            settings.clearSetting("forecast")
        }
        AppSettings.setSetting("forecast", this.selectedProvider)
    }

    private fun getSelectedProvider(): String? {
        return this.selectedProvider
    }

    private fun getSelectedProviderTitle(): String {
        // A null choice falls back to the default forecast provider, and an unknown name becomes
        // an empty string.
        val providerId = selectedProvider ?: AppSettings.getDefaultProvider("forecast")
        return AppSettings.getProviderName(providerId) ?: ""
    }

    private fun createItems(): List<ProviderItem> {
        val items = ArrayList<ProviderItem>()
        val manager = YoModel.locationManager
        val id = manager.findLocationName(manager.selectedLocationId)
        // This flag from the cached location decides whether the "nws" entry is appended to the
        // list.
        val isHome = if (id != null) {
            LocationCache.get(id).isSpecialLandscapeC
        } else {
            false
        }
        val items2 = getProviderItems(isHome)
        val size = items2.size
        for (i in 0 until size) {
            val item = items2[i]
            // The title holds the provider id and the subtitle holds the display name, as set in
            // buildProviderItems.
            val we2 = ProviderItem(
                item.title,
                item.subtitle,
                item.text?.toString()
            )
            we2.details = LabeledIcon()
            // For example, a selectedProvider of "default" marks the first item, because the
            // "default" id always comes first.
            we2.selected = getSelectedProvider() == item.title
            items.add(we2)
        }

        return items
    }

    private fun showConfirmDialog() {
        val event = DeniedEvent()
        // The location name is blank when no current location is loaded.
        event.message = LocaleManager.formatString("Do you want to use \"{0}\" for \"{1}\"?", getSelectedProviderTitle(), this.settings.currentLocationInfo?.name ?: "")
        this.confirmRequest?.let {
            it(event)
        }
    }

    // Returns true when a confirmation dialog was requested instead of saving right away.
    fun applyChanges(): Boolean {
        print("applyChanges(), selectionChanged=$selectionChanged")
        // With no change, nothing is saved, the callback is not run, and false is returned.
        if (!this.selectionChanged) return false

        if (locationFromIntent) {
            this.settings.selectForecastProvider(this.selectedProvider, true)
            this.appliedCallback?.let {
                it()
            }
            return false
        }

        // A non-null value means the location overrides the app-wide provider, so the user is
        // asked whether to reset that override.
        val value = this.settings.getSettingValue("forecast")
        if (value != null) {
            showConfirmDialog()
            return true
        } else {
            saveChanges(false)
        }
        return false
    }

    fun requireLocation(): LocationInfo {
        // Throws IllegalStateException when no location is loaded, for example before
        // applyArguments.
        return checkNotNull(settings.currentLocationInfo)
    }

    fun apply(): Boolean {
        return applyChanges()
    }

    fun onResetLocation() {
        saveChanges(true)
        this.appliedCallback?.let {
            it()
        }
    }

    fun onKeepLocation() {
        saveChanges(false)
        this.appliedCallback?.let {
            it()
        }
    }

    fun onItemSelected(item: ProviderItem) {
        print("ForecastSettingsViewModel", "onItemSelected() ${item.id}")
        val value = item.id
        // Picking the original provider again leaves selectionChanged true.
        if (this.selectedProvider != value) {
            selectionChanged = true
        }
        selectedProvider = value
    }

    override fun onDispose() {
        this.confirmRequest = null
        this.appliedCallback = null
    }

    fun applyArguments(args: ControllerArguments?) {
        // Without a location id, the screen edits the app-wide setting, starting from the provider
        // id AppSettings returns for requests.
        if (args == null || !args.hasArgument("extra_location_id")) {
            this.settings.loadLocation()
            this.title.value = LocaleManager.getString("Weather forecast")
            val value = AppSettings.getProviderIdForRequest("forecast")
            this.selectedProvider = value ?: "default"
            return
        }

        // A present but null argument returns early, leaving the title, the selection and
        // locationFromIntent unchanged.
        val id = args.getArgument("extra_location_id") ?: return
        this.settings.setLocation(id.toString())
        this.title.value = LocaleManager.getString("Weather forecast") + " - " + requireLocation().name
        val value2 = this.settings.getSettingValue("forecast")
        // Uses the location's own forecast value, or "default" when it has none.
        this.selectedProvider = value2 ?: "default"
        this.locationFromIntent = true
    }

    companion object {
        /**
         * The order is "default", then the configured ids (or the fallback list under the debug
         * flag), then "nws" when requested; for example, ids [a, b] with includeNws give [default,
         * a, b, nws].
         */
        fun getProviderIds(includeNws: Boolean): List<String> {
            var providerIds = AppSettings.forecastProviderIds
            if (DebugFlags.useAltProviders) {
                providerIds = AppSettings.fallbackProviderIds
            }

            val providerIds2 = ArrayList<String>()
            providerIds2.add("default")
            val size = providerIds.size
            for (i in 0 until size) {
                providerIds2.add(providerIds[i])
            }

            if (includeNws) {
                providerIds2.add("nws")
            }

            return providerIds2
        }

        fun buildProviderItems(includeNws: Boolean): List<TextViewState> {
            val providerIds = getProviderIds(includeNws)
            val items = ArrayList<TextViewState>(providerIds.size)
            val size = providerIds.size
            for (i in 0 until size) {
                val id = providerIds[i]
                val name: String = AppSettings.getProviderName(id) ?: ""
                val item = TextViewState()
                // Only this provider gets attribution text.
                if (id == "rallelix-nowcasting") {
                    item.text = "By Rallelix"
                }
                item.title = id
                item.subtitle = name
                // Index 0 is always "default", so it shows the localized "Default" instead of a
                // provider name.
                if (i == 0) {
                    item.subtitle = LocaleManager.getString("Default")
                }
                items.add(item)
            }

            return items
        }

        @JvmStatic
        fun getProviderItems(includeNws: Boolean): List<TextViewState> {
            return buildProviderItems(includeNws)
        }
    }
}
