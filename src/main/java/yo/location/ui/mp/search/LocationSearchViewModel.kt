package yo.location.ui.mp.search

import app.locale.LocaleManager
import app.location2.GeoIdUtils
import controller.ControllerArguments
import app.location2.GeoSuggestTask
import app.location2.Location2
import app.location2.LocationCache
import app.location2.LocationInfoLoadTask
import locationmenu.LocationMenuItem
import locationmenu.MenuSettings
import kj.PermissionRequest
import navigation.ActivityResultEvent
import permission.LocationPermissionPolicyValidator
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.task.TaskEvent
import yo.core.location.LocationManager
import yo.lib.mp.model.YoModel

/**
 * The location search screen's state: the typed query, the rows shown (the recent locations while
 * the query is empty, the server's suggestions for a typed name), and what a tap, swipe, drag or
 * menu action on a row does to the location manager's recents.
 */
class LocationSearchViewModel {

    enum class State {
        STATE_NOT_SET,
        STATE_DEFAULT,
        STATE_PROGRESS,
        STATE_ERROR,
        STATE_NO_RESULTS,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    val state = ObservableValue(State.STATE_NOT_SET)
    val geoLocationSearch = ObservableValue(false)
    val items = ObservableValue<List<LocationSearchItem>>(emptyList())
    /** The search view reads the hint as it attaches, before initState. */
    val editorHint = ObservableValue<String?>(LocaleManager.getString("Search"))

    /** Carries the ActivityResultEvent the host activity must start (13: speech input). */
    val requestEvent = FunctionSignal()

    /** Carries the MenuSettings of the picked location: its id as label, enabled for home. */
    val locationSelectEvent = FunctionSignal()

    /** Carries the ActivityResultEvent the fragment handles (11: location settings). */
    val activityResultSignal = FunctionSignal()

    /** Carries the menu entries (List<LocationMenuItem>) for the row asked about. */
    val menuItemsSignal = FunctionSignal()

    /** Carries the kj.PermissionRequest for the location permissions the current location needs. */
    val permissionRequestEvent = FunctionSignal()
    val onStop = FunctionSignal()
    val insertItem = FunctionSignal()
    val scrollToItem = FunctionSignal()
    val removeItem = FunctionSignal()
    val itemSwapped = FunctionSignal()
    val updateNoResultsText = FunctionSignal()
    val updateErrorText = FunctionSignal()
    val updateHintText = FunctionSignal()
    val editorText = FunctionSignal()
    val clearSearchSignal = ActionSignal()
    val requestKeyboard = ActionSignal()
    val hideKeyboard = ActionSignal()
    val openLocationMenu = ActionSignal()

    val geoLocationButtonModel = CurrentLocationController(this)

    val geoLocationHelper: CurrentLocationController
        get() = geoLocationButtonModel

    var isSoftKeyboardAware = false
    var isInitialHomeSearch = false
    var isPickerMode = false
    var permissionPolicyValidator: LocationPermissionPolicyValidator? = null

    private var adsEnabled = false
    private var keyboardVisible = false
    private var dialogClosing = false
    private var query = ""
    private var searchTask: GeoSuggestTask? = null
    private var infoTask: LocationInfoLoadTask? = null
    private var deleteListener: ((Int, LocationSearchItem) -> Unit)? = null
    private var menuItem: LocationSearchItem? = null
    private var moveFrom = -1

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    fun setAdsEnabled(enabled: Boolean) {
        adsEnabled = enabled
    }

    fun setKeyboardVisible(visible: Boolean) {
        keyboardVisible = visible
    }

    fun setOnDeleteListener(listener: (Int, LocationSearchItem) -> Unit) {
        deleteListener = listener
    }

    fun initState() {
        editorHint.value = LocaleManager.getString("Search")
        if (isInitialHomeSearch && !locationManager.isGeoLocationEnabled) {
            state.value = State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
        } else {
            state.value = State.STATE_DEFAULT
        }
        if (query.isEmpty()) showRecents() else search(query)
    }

    /**
     * An empty (or blank) query shows the recent locations again; any other text is sent to the
     * suggestion search.
     */
    fun filterItems(text: Any?) {
        val q = (text as String?)?.trim() ?: ""
        if (q == query) return
        query = q
        cancelSearch()
        if (q.isEmpty()) {
            state.value = State.STATE_DEFAULT
            showRecents()
            return
        }
        search(q)
    }

    fun retrySearch() {
        if (query.isEmpty()) return
        cancelSearch()
        search(query)
    }

    /**
     * The clear button empties the query and shows the recents; the editor is cleared only while
     * it still holds the query (the view's own clear has emptied it already, and asks again).
     */
    fun sendNoReplyRequest() {
        val hadQuery = query.isNotEmpty()
        filterItems("")
        if (hadQuery) clearSearchSignal.emit()
    }

    fun listenForVoiceInput() {
        requestEvent.emit(ActivityResultEvent(13))
    }

    fun requestCurrentLocation() {
        // Without the location permissions the user is asked first; a grant tries again.
        val validator = permissionPolicyValidator
        if (validator != null && !validator.isGranted()) {
            permissionRequestEvent.emit(PermissionRequest { grantResults ->
                if (validator.isGranted(grantResults)) requestCurrentLocation()
            })
            return
        }
        geoLocationSearch.value = true
        locationManager.setGeoLocationOn(true)
        if (!locationManager.isGeoLocationAvailable) {
            activityResultSignal.emit(ActivityResultEvent(11))
            return
        }
        selectItem("#home", true)
    }

    /**
     * A tap on a row picks that location; a suggestion's info is loaded first (its row shows the
     * progress), since the main screen can only show a location whose info is known.
     */
    fun startPress(item: LocationSearchItem) {
        val id = item.resolveId()
        if (item.suggestion && LocationCache.findInfo(id) == null) {
            loadAndSelect(item)
            return
        }
        selectItem(id, id == "#home")
    }

    private fun loadAndSelect(item: LocationSearchItem) {
        if (infoTask != null) return
        val task = LocationInfoLoadTask(Location2(item.locationId).also { it.label = "search" })
        infoTask = task
        item.loading = true
        zoom(item)
        task.onFinishSignal.addFunctionDeferred {
            infoTask = null
            item.loading = false
            zoom(item)
            if (task.isCancelled) return@addFunctionDeferred
            if (task.error != null) {
                state.value = State.STATE_ERROR
                updateErrorText.emit(LocaleManager.getString("Error"))
                return@addFunctionDeferred
            }
            selectItem(item.locationId, false)
        }
        task.start()
    }

    fun getItemByIndex(index: Int): LocationSearchItem {
        return items.value[index]
    }

    fun onMoveStarted(item: Any?) {
        moveFrom = items.value.indexOf(item)
    }

    fun onMoveEnded(item: Any?) {
        moveFrom = -1
    }

    /** Dragging one recent onto another moves it there in the manager's recents. */
    fun moveItem(from: LocationSearchItem, to: LocationSearchItem) {
        val recents = locationManager.myRecents
        val fromPos = recents.indexOf(from.locationId)
        val toPos = recents.indexOf(to.locationId)
        if (fromPos < 0 || toPos < 0) return
        locationManager.moveRecent(fromPos, toPos)
        locationManager.pulseWorker()
        val list = ArrayList(items.value)
        val i = list.indexOf(from)
        val j = list.indexOf(to)
        list.removeAt(i)
        list.add(j, from)
        items.setValue(list)
        itemSwapped.emit(intArrayOf(i, j))
    }

    /**
     * A swiped recent leaves the list and the manager's recents at once; restoreLocation puts it
     * back at the same place.
     */
    fun swipeItem(position: Int) {
        val list = ArrayList(items.value)
        val item = list.removeAt(position)
        val pos = locationManager.myRecents.indexOf(item.locationId)
        if (pos >= 0) {
            locationManager.removeRecentAt(pos)
            locationManager.pulseWorker()
        }
        items.setValue(list)
        deleteListener?.invoke(position, item)
    }

    fun restoreLocation(position: Int, item: LocationSearchItem) {
        locationManager.addRecentAt(position, item.locationId)
        locationManager.pulseWorker()
        val list = ArrayList(items.value)
        list.add(minOf(position, list.size), item)
        items.setValue(list)
        insertItem.emit(position)
    }

    fun requestMenuItems(): FunctionSignal {
        return menuItemsSignal
    }

    /** The row menu: favorite or unfavorite, delete, then the location's properties. */
    fun onItemMenuRequested(item: LocationSearchItem) {
        menuItem = item
        val entries = ArrayList<LocationMenuItem>()
        if (!item.suggestion && item.locationId != "#home" && locationManager.recentsMap.containsKey(item.locationId)) {
            val favorite = locationManager.isRecentFavorite(item.locationId)
            entries.add(LocationMenuItem(0, LocaleManager.getString(if (favorite) "Remove from Favorites" else "Add to Favorites")))
            entries.add(LocationMenuItem(1, LocaleManager.getString("Delete")))
            entries.add(LocationMenuItem(2, LocaleManager.getString("Properties")))
        }
        menuItemsSignal.emit(entries)
    }

    fun onMenuAction(action: Int, item: LocationSearchItem) {
        when (action) {
            0 -> {
                val favorite = locationManager.isRecentFavorite(item.locationId)
                locationManager.setFavorite(item.locationId, !favorite)
                locationManager.pulseWorker()
                showRecents()
            }
            1 -> {
                val position = items.value.indexOf(item)
                if (position >= 0) {
                    removeItem.emit(position)
                    swipeItem(position)
                }
            }
            // the host opens the location properties screen (9) for the row's location
            2 -> requestEvent.emit(ActivityResultEvent(9, ControllerArguments(mapOf("extra_location_id" to item.locationId))))
        }
    }

    fun zoom(item: Any?) {
        val position = items.value.indexOf(item)
        if (position >= 0) scrollToItem.emit(position)
    }

    fun onOutsideTouch() {
        back()
    }

    /**
     * Back first clears a typed query; with nothing typed the screen closes: the picker activity
     * takes no location (an empty label) and finishes, on the main screen the controller closes
     * the search.
     */
    fun back(): Boolean {
        if (query.isNotEmpty()) {
            sendNoReplyRequest()
            return true
        }
        onStop.emit(null)
        if (isPickerMode) locationSelectEvent.emit(MenuSettings())
        return true
    }

    fun clearSelection() {
        geoLocationSearch.value = false
        for (item in items.value) item.selected = false
    }

    fun sendNoAdReloadRequest() {
        adsEnabled = false
    }

    fun writeStateData(map: MutableMap<String, Any>) {
        map["query"] = query
    }

    fun restoreStateData(map: Map<String, Any?>) {
        query = map["query"] as String? ?: ""
        if (query.isNotEmpty()) editorText.emit(query)
    }

    fun setDialogClosing() {
        dialogClosing = true
    }

    fun release() {
        cancelSearch()
        infoTask?.cancel()
        infoTask = null
        deleteListener = null
    }

    /**
     * The initial home search makes the picked place the home, as the location properties' "make
     * home" does: geo location off, the place fixed as home, the home shown.
     */
    private fun selectItem(id: String, isHome: Boolean) {
        val home = isHome || isInitialHomeSearch
        if (!isPickerMode) {
            if (home && id != "#home") {
                locationManager.setGeoLocationOn(false)
                locationManager.setFixedHomeId(id)
            }
            if (home) locationManager.selectLocation("#home") else locationManager.selectLocation(id)
            locationManager.pulseWorker()
        }
        locationSelectEvent.emit(MenuSettings(id, home))
    }

    /** The recents in the manager's order, favorites first, each named from the location cache. */
    private fun showRecents() {
        val list = ArrayList<LocationSearchItem>()
        for (id in locationManager.myRecents) {
            val item = LocationSearchItem(id)
            item.name = LocationCache.findInfo(id)?.name ?: id
            item.favorite = locationManager.recentsMap[id]?.isFavorite ?: false
            // the location the main screen shows: its row has the menu button
            item.selected = id == locationManager.selectedLocationId
            item.kind = if (item.favorite) LocationSearchItem.LocationKind.FAVORITE else LocationSearchItem.LocationKind.RECENT
            item.editable = true
            item.swipeable = true
            list.add(item)
        }
        items.setValue(list)
        updateHintText.emit(if (list.isEmpty()) LocaleManager.getString("Type a city name") else null)
    }

    private fun search(q: String) {
        state.value = State.STATE_PROGRESS
        val task = GeoSuggestTask(q)
        searchTask = task
        task.onFinishSignal.addFunctionDeferred { onSearchFinish(it as TaskEvent) }
        task.start()
    }

    private fun onSearchFinish(e: TaskEvent) {
        val task = e.task as GeoSuggestTask
        if (task != searchTask) return
        searchTask = null
        if (task.isCancelled) return
        val suggestions = task.suggestions
        if (task.error != null || suggestions == null) {
            state.value = State.STATE_ERROR
            updateErrorText.emit(LocaleManager.getString("Error"))
            return
        }
        if (suggestions.isEmpty()) {
            items.setValue(emptyList())
            state.value = State.STATE_NO_RESULTS
            updateNoResultsText.emit(LocaleManager.getString("Nothing found"))
            return
        }
        val list = ArrayList<LocationSearchItem>()
        for (s in suggestions) {
            val item = LocationSearchItem(GeoIdUtils.normalizeId(s.geonameId))
            item.name = s.displayValue
            item.suggestion = true
            list.add(item)
        }
        // The view's default state hides the list section; the items shown after it show it again.
        state.value = State.STATE_DEFAULT
        items.setValue(list)
    }

    private fun cancelSearch() {
        val t = searchTask ?: return
        searchTask = null
        if (t.isRunning) t.cancel()
    }
}
