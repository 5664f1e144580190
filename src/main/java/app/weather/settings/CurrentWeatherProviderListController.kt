/*
 * Builds the rows of a current-weather provider picker for one location: a "default" row followed
 * by one row per id in AppSettings.allProviderIds. Each row shows its current-weather icon and air
 * temperature. The constructor runs init, which takes parallel id and text-state lists from the
 * companion catalog and wraps them in ProviderItem objects, applies the selection, and then
 * resolves which provider the location answers with by default. loadWeatherAsync first shows any
 * updated cached record for each provider, then starts one ForecastLoadTask per provider inside a
 * parallel CompositeTask. Every finished task and every selection change reaches listeners only as
 * a single changed item emitted on itemsSignal.
 */
package app.weather.settings

import app.location2.LocationCache
import app.location2.LocationInfo
import app.locale.LocaleManager
import app.time.TimeUtils
import app.weather2.AppSettings
import app.weather2.ForecastLoadTask
import app.weather2.WeatherFormatter
import app.weather2.WeatherIconCodes
import app.weather2.WeatherIconPicker
import app.weather2.WeatherRequest
import astro.SolarPositionCalc
import debug.DebugFlags
import rs.core.debug
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import weather2.CurrentWeather
import weather2.WeatherRecord
import yo.lib.mp.model.YoModel

class CurrentWeatherProviderListController {
    private var locationInfo: LocationInfo
    /**
     * Non-null only while a load is running; loadWeatherAsync requires it to be null, and the
     * group's finish handler clears it.
     */
    private var loadTaskGroup: CompositeTask? = null
    /**
     * Computed once in init from the sun's elevation at that moment, then passed to the icon
     * picker for every row; it is not recomputed during a load.
     */
    private var needsRefresh = false
    /**
     * One item per provider id, in the same order as providerIds; selection and weather details
     * are changed on these objects in place.
     */
    var items: List<ProviderItem> = emptyList()
        private set
    @JvmField
    var itemsSignal = FunctionSignal()
    private val weatherConverter = WeatherIconPicker()
    /**
     * Keyed by entry title, which createProviderItems sets to the provider id; the weather of
     * defaultProviderId is also stored under "default".
     */
    private var weatherByProvider: MutableMap<String, LabeledIcon> = mutableMapOf<String, LabeledIcon>()
    private val cacheHolder by lazy { createCacheHolder() }
    /**
     * Parallel to providerEntries: index i of one describes the same provider as index i of the
     * other, and index 0 is always "default".
     */
    private var providerIds: List<String> = emptyList()

    private var providerEntries: List<TextViewState> = emptyList()
    var selectedProviderId: String = "default"
        private set
    /**
     * Both listeners are kept as fields so the exact same function instance can later be passed to
     * disconnectFunction or removed.
     */
    private val onGroupFinishListener: (TaskEvent)-> Unit = { onProvidersWeatherTaskFinish() }
    private val onProviderTaskFinishListener: (TaskEvent)-> Unit = { e: TaskEvent -> onProviderWeatherTaskFinish(e) }

    /**
     * Provider that the location resolves to for "current"; weather arriving for this id is also
     * stored under the "default" key.
     */
    private var defaultProviderId: String? = null

    private val locationManager
        get() = YoModel.locationManager

    /**
     * Only stores the location, so locationInfo is set before init reads it in needsRefresh.
     */
    private constructor(location: LocationInfo) {
        this.locationInfo = location
    }

    /**
     * init builds the rows and applies the selection before defaultProviderId is resolved from the
     * location's name for the "current" request.
     */
    constructor(location: LocationInfo, selectedProviderId: String): this(location) {
        init(selectedProviderId)
        val forecastProviderId = locationManager.findLocationName(location.id)
        defaultProviderId = AppSettings.resolveProviderForLocation(forecastProviderId, "current")
        print("CurrentWeatherProviderListController", "init: default=${defaultProviderId}, selected=${selectedProviderId}")
    }


    /**
     * Runs once every task in the group has finished; dropping the listeners and the reference
     * lets loadWeatherAsync start a new load.
     */
    private fun onProvidersWeatherTaskFinish() {
        print("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        loadTaskGroup?.let {
            it.onFinishSignal.removeAll()
            loadTaskGroup = null
        }
    }

    private fun validateSingleSelected() {
        // The check runs only when debug flags are on, and throws IllegalStateException if two or
        // more items are selected.
        if (DebugFlags.enabled) {
            check(items.filter(){ it.selected }.size < 2)
        }
    }

    /**
     * A failed task passes a null record, so its row ends up with the unsupported icon and no
     * text.
     */
    private fun onProviderWeatherTaskFinish(e: TaskEvent) {
        val task = (e.task as ForecastLoadTask)
        task.onFinishSignal.disconnectFunction(onProviderTaskFinishListener)
        val d = task.request
        var t = AppSettings.getWeatherStore()
        var record: WeatherRecord? = null
        if (task.isSuccess) {
            record = t.getRecord(d, false)
        }
        updateItemWithWeather(d.clientParam, record)
    }

    private fun createCacheHolder(): SolarPositionCalc {
        return SolarPositionCalc()
    }

    /**
     * The weather is saved under the entry found by index, but the emitted item is found by id. An
     * id missing from providerIds is therefore saved under the "default" entry, no item matches
     * it, and nothing is emitted.
     */
    private fun updateItemWithWeather(s: String?, e: WeatherRecord?) {
        val id = s ?: "default"
        var i = providerIds.indexOf(id)
        // Unknown provider ids fall back to the first (default) entry
        if (i == -1) i = 0
        val item = providerEntries[i]
        // Starts as the unsupported icon with no text, and stays that way when the record is null
        // or has no weather.
        var w = LabeledIcon()
        w.text = null
        w.icon = WeatherIconCodes.unsupported

        if (e != null && e.hasWeather) {
            val w2 = (e as CurrentWeather)
            w.icon = weatherConverter.iconCodeForDisplay(w2.momentWeather, needsRefresh)
            w.text = WeatherFormatter.formatAirTemperature(w2.momentWeather, false, false)
            // For the default row, the entry text is replaced with the name of the provider
            // actually serving the location, when the server-side location names one.
            if (id == "default") {
                val locationInfo2 = LocationCache.findInfo(w2.locationId)
                val weatherLocation = locationInfo2?.requireServer()
                if (weatherLocation != null && weatherLocation.getProviderId("current") != null) {
                    item.text = AppSettings.getProviderNameFor("current", weatherLocation.getProviderId("current"))
                }
            }
        }

        weatherByProvider[item.title] = w
        // The raw clientParam is compared, so a null defaultProviderId matches a request whose
        // clientParam is null.
        if (defaultProviderId == s) {
            weatherByProvider["default"] = w
        }
        debug("CurrentWeatherProviderListController", "updateItemWithWeather: ${id}, w=${w}")

        val pt = items.firstOrNull { (it.id == id) }
        // The displayed default item takes the answering provider from its entry; the item itself
        // is kept, as the screen's list and adapter hold it by identity.
        if (pt != null && id == "default") pt.subtitle = item.text?.toString()
        if (pt != null) {
            pt.details = w
            itemsSignal.emit(pt)
        }
    }

    /**
     * Removes every listener, so later selection or weather emits reach no one.
     */
    fun flushSignals() {
        itemsSignal.removeAll()
    }

    /**
     * Calling init again replaces every ProviderItem with a fresh, unselected object and empties
     * the weather map, then applies the selection again.
     */
    fun init(selectedProviderId: String) {
        needsRefresh = needsRefresh(TimeUtils.now(), locationInfo)

        val catalog = ProviderCatalog
        providerIds = catalog.getProviderIds()
        providerEntries =  catalog.createProviderItems()
        this.weatherByProvider = HashMap()


        var items = ArrayList<ProviderItem>()
        for(i in 0 until providerEntries.size) {
            val it = providerEntries[i]
            // The entry title, which holds the provider id, is passed first; item lookups
            // elsewhere compare it against provider ids.
            val item = ProviderItem(it.title, it.subtitle, it.text?.toString())
            items.add(item)
            if (weatherByProvider.containsKey(it.title)) {
                item.details = weatherByProvider[it.title]
            }
        }
        this.items = items
        selectProvider(selectedProviderId)
        print("CurrentWeatherProviderListController", "init: items count=${items.size}")
    }

    // True when the sun is below the horizon at the given time and place
    fun needsRefresh(l: Long, locationInfo: LocationInfo): Boolean {
        // The time must be set before getSunPosition, because the shared calculator computes from
        // its last set time.
        cacheHolder.setTime(l)
        val info = cacheHolder.getSunPosition(locationInfo.earthPosition)
        return info.elevation < 0
    }

    fun loadWeatherAsync() {
        print("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws IllegalStateException if a previous group is still running.
        check(loadTaskGroup == null)
        val loadTaskGroup = CompositeTask()
        this.loadTaskGroup = loadTaskGroup
        for(id in providerIds) {
            // checkNotNull throws if the location id cannot be resolved.
            val id2 = checkNotNull(locationManager.resolveId(locationInfo.id))
            // check: provider for default is null
            var providerId: String? = id
            // "default" or an empty id becomes a request with no explicit provider.
            if (providerId == "default" || providerId == "") {
                providerId = null
            }
            val d = WeatherRequest(id2, "current", providerId)
            val weatherCache = AppSettings.getWeatherStore()
            // An updated cached record is shown at once, before the network task runs; the task
            // still runs afterwards.
            val record = weatherCache.getRecord(d, false)
            if (record != null && record.isUpdated()) {
                updateItemWithWeather(d.clientParam, record)
            }
            d.expired = true
            d.clientItem = "currentProviders"
            val task = ForecastLoadTask(d)
            // The per-task listener reads the request back from the task, so one listener serves
            // every provider.
            task.onFinishSignal.connectFunction(onProviderTaskFinishListener)
            debug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=${selectedProviderId}")
            loadTaskGroup.add(task, true, "parallel")
        }
        // The group's finish listener is connected only after all tasks are added, just before
        // start.
        loadTaskGroup.onFinishSignal.connectFunction(onGroupFinishListener)
        loadTaskGroup.start()
    }


    /**
     * If the requested item is already selected, nothing is emitted. Otherwise the old selection
     * is cleared and emitted, then the new one is set and emitted. An unknown id such as "x" still
     * becomes selectedProviderId, but it leaves no item selected.
     */
    fun selectProvider(selectedProviderId: String) {
        this.selectedProviderId = selectedProviderId
        val pi = items.firstOrNull() { it.id == selectedProviderId }
        if (pi != null && pi.selected) {
            validateSingleSelected()
            return
        }
        val selectedItem = items.firstOrNull() { it.selected }
        if (selectedItem != null) {
            selectedItem.selected = false
            itemsSignal.emit(selectedItem)
        }
        val item = items.firstOrNull() { it.id == selectedProviderId }
        if (item != null) {
            item.selected = true
            itemsSignal.emit(item)
        }
        validateSingleSelected()
    }

    /**
     * getProviderIds always returns "default" followed by AppSettings.allProviderIds in their
     * order. createProviderItems makes one text state per id: the title is the id and the subtitle
     * is the provider name, or "" when none is given. Index 0 gets the translated "Default"
     * instead. The id "rallelix-nowcasting" also gets an attribution text.
     */
    companion object ProviderCatalog {

        fun getProviderIds(): List<String> {
            val idList = AppSettings.allProviderIds
            val out = ArrayList<String>()
            out.add("default")
            out.addAll(listOf(*idList))
            return out
        }

        @JvmStatic
        fun createProviderItems(): List<TextViewState> {
            val ids = getProviderIds()
            val out = ArrayList<TextViewState>(ids.size)
            for (i in 0 until ids.size) {
                val id = ids[i]
                val title = AppSettings.getProviderName(id)?: ""
                val item = TextViewState()
                if (id == "rallelix-nowcasting") {
                    @Suppress("SpellCheckingInspection")
                    item.text = "By Rallelix"
                }
                item.title = id
                item.subtitle = title
                if (i == 0) {
                    item.subtitle = LocaleManager.translate("Default")
                }
                out.add(item)
            }
            return out
        }
    }
}
