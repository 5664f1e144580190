/*
 * Keeps the app's location state: the selected location, what the "#home" id resolves to, an
 * ordered list of recent locations with favorite flags, and geo and IP location detection.
 * Mutating methods record what changed in one lazily created LocationManagerDelta through
 * getPendingChanges, and most of them do so only after start() has set started. pulseWorker
 * schedules a thread-bound job that runs validate, which saves the home landscape if home changed
 * and emits the whole batch on geoEvent as a DeltaEvent. Recents live in two structures that must
 * stay in step: myRecents holds the order and recentsMap holds each entry's favorite flag, with
 * favorites kept ahead of non-favorites. Geo monitoring is subscribed and released through
 * updateGeoLocationWatching, and IP detection runs as a load task whose finish listener stores
 * ipLocation. Most members call checkThread before touching state.
 */
package yo.core.location

import app.location2.LocationCache
import app.time.DelayTimer
import device.DeviceInfo
import device.GeoAvailability
import location.LocationInfo as GeoLocationInfo
import app.analytics.Logger
import rs.core.event.ActionSignal
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.TaskEvent
import rs.core.thread.ThreadBoundJob
import app.model.StoreConfig
import runtime.Clock
import debug.DebugFlags
import yo.core.options.AppOptions
import app.location2.LocationManagerDelta
import app.location2.GeoIdUtils
import app.location2.GeoLocationMonitor
import app.location2.Location2
import app.location2.LocationDownloader
import app.location2.LocationIdHolder
import app.location2.LocationInfo
import app.location2.LocationInfoLoadTask
import app.location2.LocationInfoLoader
import app.location2.LocationManagerLoadTask
import app.location2.LocationRepository
import app.location2.LocationRequester
import app.location2.SimpleLocationInfoDownloader

class LocationManager() {
    @JvmField
    var geoEvent = FunctionSignal()
    @JvmField
    var homeEvent = ActionSignal()
    /**
     * Emitted with a location id when a fixed home first goes from null to set after start, and
     * when IP detection succeeds.
     */
    val fixedHomeEvent = FunctionSignal()
    @JvmField
    val updater = LocationRepository(this)
    /**
     * Exposed through pendingTask, but only while it is running.
     */
    var homeListener: LocationManagerLoadTask? = LocationManagerLoadTask(this)
    /**
     * May hold HOME_ID rather than a concrete id; resolveId turns it into one when currentId or
     * resolveSelectedId is read.
     */
    var selectedLocationId: String = HOME_ID
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            field = value
        }
    /**
     * Set by start(). Before it is set, most mutators change state without marking the delta, so
     * nothing is published for them.
     */
    private var started = false
    var locationProvider: LocationDownloader = SimpleLocationInfoDownloader(StoreConfig.getDefault())
    var locationSource: LocationRequester = LocationInfoLoader()
    val geoLocationWatcher = GeoLocationMonitor(this)
    val myGeoLocation = GeoLocationInfo()
    /**
     * Order of recents. Inserts keep favorites at the front: a new non-favorite goes right after
     * the last favorite.
     */
    var myRecents: ArrayList<String> = ArrayList()
        get() {
            checkThread()
            return field
        }
    /**
     * Mirrors whether the listeners are attached and monitoring is acquired, so acquire and
     * release stay paired.
     */
    private var isLocationMonitoring = false
    /**
     * Favorite flag per recent id. Each id in myRecents is expected to have an entry here, which
     * isRecentFavorite and trimRecents rely on.
     */
    val recentsMap = HashMap<String, RecentLocation>()
    private var myFixedHomeId: String? = null
    private var geoLocationOn: Boolean = false
    /**
     * 1 * 60 * 1000 = 60000; the timer is started in start().
     */
    val myThrottleTimer = DelayTimer(1 * 60 * 1000L)
        get() {
            checkThread()
            return field
        }
    /**
     * Runs validate when scheduled through pulseWorker; getPendingChanges calls resume on it.
     */
    private val worker = ThreadBoundJob(::validate, "LocationManager")
    /**
     * Null when nothing is waiting to be published; created by getPendingChanges and cleared by
     * validate.
     */
    private var pendingChanges: LocationManagerDelta? = null
    var homeSource: HomeSource = HomeSource.UNDEF

    init {
        checkThread()
    }

    val isGeoLocationEnabled: Boolean
        get() {
            checkThread()
            return isGeoLocationAvailable && isGeoLocationSwitchedOn()
        }

    val isGeoLocationAvailable: Boolean
        get() {
            checkThread()
            return DeviceInfo.isLocationAvailable() && GeoAvailability.isAvailable()
        }

    val geoLocationId: String?
        get() {
            checkThread()
            return myGeoLocation.locationId
        }

    private fun checkThread() {
        Clock.instance.check()
    }

    // Publishes the collected changes as a single event
    private fun validate() {
        checkThread()
        // Publishing is skipped while LocationCache.isReady() returns true; the delta stays
        // pending until a later run.
        if (LocationCache.isReady()) return
        // No delta means nothing has been marked since the last publish, so there is nothing to
        // emit.
        val delta = pendingChanges ?: return
        if (delta.isHomeChanged) {
            // The resolved home must already be in LocationCache; a missing entry throws here,
            // before pendingChanges is cleared, so the delta stays pending.
            val i = LocationCache.findInfo(getHomeLocationId())
                ?: throw IllegalStateException("Home info missing")
            AppOptions.saveHomeLandscape(i.getLandscapeId())
        }
        // Cleared before emitting, so any change a listener marks during emit starts a new delta
        // instead of mutating the one being delivered.
        pendingChanges = null
        geoEvent.emit(DeltaEvent(Event.create(), delta))
    }

    class RecentLocation() {
        var isFavorite: Boolean = false

        constructor(favorite: Boolean) : this() {
            isFavorite = favorite
        }
    }

    /**
     * Rejects any id that lacks the "gn:" prefix by throwing; insertRecent and addRecentAt call it
     * before touching recents.
     */
    private fun checkLocationId(locationId: String) {
        if (!locationId.startsWith("gn:")) throw IllegalStateException("gn missing, id=$locationId")
        if (locationId == "") {
            val e = IllegalStateException("locationId can't be null or empty")
            if (DebugFlags.enabled) throw e
            Logger.recordException(e)
        }
    }

    fun notifyLocationChanged() {
        checkThread()
        getPendingChanges().markLocationChanged(true)
    }

    /**
     * The cast fails for an id that is not in recentsMap, so callers must pass a known recent id.
     */
    fun isRecentFavorite(locationId: String?): Boolean {
        checkThread()
        return (recentsMap.get(locationId) as RecentLocation).isFavorite
    }

    fun hasFixedHome(): Boolean {
        return getFixedHomeId() != null
    }

    fun isGeoLocationSwitchedOn(): Boolean {
        checkThread()
        return geoLocationOn
    }

    fun hasGeoLocationValue(): Boolean {
        return isGeoLocationEnabled && myGeoLocation.locationId != null
    }

    fun isLocationTaskRunning(): Boolean {
        checkThread()
        return ipLocationDetectTask?.isRunning ?: false
    }

    fun getFixedHomeId(): String? {
        checkThread()
        return myFixedHomeId
    }

    fun isStarted(): Boolean {
        return started
    }

    fun moveRecent(fromPos: Int, toPos: Int) {
        print("LocationManager.moveRecent(" + fromPos + ", " + toPos + ")")
        // Both indexes must lie in 0 until size; otherwise it throws before anything moves.
        if (fromPos < 0 || fromPos >= myRecents.size) throw IllegalStateException("fromIndex is out of range, value=$fromPos")
        if (toPos < 0 || toPos >= myRecents.size) throw IllegalStateException("toIndex is out of range, value=$toPos")
        if (fromPos == toPos) return
        // Shifts the entries between the two positions by one and drops the moved one into the
        // gap. For [a, b, c, d], moving 1 to 3 gives [a, c, d, b]; moving 3 to 1 gives [a, d, b,
        // c]. recentsMap is untouched because only the order changes.
        if (fromPos < toPos) {
            val temp = myRecents.get(fromPos)
            for (i in fromPos..<toPos) myRecents.set(i, myRecents.get(i + 1))
            myRecents.set(toPos, temp)
        } else {
            val temp = myRecents.get(fromPos)
            for (i in fromPos downTo toPos + 1) myRecents.set(i, myRecents.get(i - 1))
            myRecents.set(toPos, temp)
        }
        if (started) getPendingChanges().markRecentsChanged(true)
    }

    fun moveToTop(recentLocationId: String) {
        checkThread()
        // Home is never a recent. The id is resolved before the membership checks, so those checks
        // apply to the resolved id.
        check(recentLocationId != HOME_ID)
        val locationId = checkNotNull(resolveId(recentLocationId))
        check(myRecents.contains(locationId)) { "Unknown location id=$locationId" }
        check(recentsMap.containsKey(locationId)) { "Location id=$locationId is not present in map" }
        check(!myRecents.isEmpty()) { "Recent location list is empty" }
        val m = checkNotNull(recentsMap.get(recentLocationId))
        val fromPos = myRecents.indexOf(locationId)
        print("LocationManager", "moveToTop: $recentLocationId, from=$fromPos")
        if (fromPos != 0) {
            val topLocationId = myRecents.first()
            val t = checkNotNull(recentsMap.get(topLocationId))
            // Keeps favorites first: a non-favorite may not move to the top while the top entry is
            // a favorite.
            check(m.isFavorite || !t.isFavorite) {
                ("Invalid recent locations state: movedRecent.isFavorite="
                        + m.isFavorite + ", topRecent.isFavorite=" + t.isFavorite)
            }
            myRecents.removeAt(fromPos)
            myRecents.add(0, recentLocationId)
        }
    }

    fun resumeUpdates() {
        // Re-evaluates monitoring even before start; the watch change is marked and published only
        // once started.
        updateGeoLocationWatching()
        if (started) {
            getPendingChanges().markWatchChanged(true)
            pulseWorker()
        }
    }

    /**
     * removeAt throws for an index outside the list; the map entry is dropped too so both
     * structures stay in step.
     */
    fun removeRecentAt(pos: Int) {
        checkThread()
        val locationId = myRecents.removeAt(pos)
        recentsMap.remove(locationId)
        if (started) getPendingChanges().markRecentsChanged(true)
    }

    /**
     * Called when the geo monitor reports a location. Only attached while
     * updateGeoLocationWatching has monitoring on.
     */
    private val geoListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            print("LocationManager.onLastGeoLocationChange(), this.fixedHomeId="
                        + this@LocationManager.getFixedHomeId() + ", isGeoLocationEnabled=" + isGeoLocationEnabled)
            checkThread()
            // With no fixed home, the geo id must be known and cached, or this throws.
            // applyLocationInfo then makes that info's id the fixed home and selects home.
            if (getFixedHomeId() == null) {
                val geoId = checkNotNull(myGeoLocation.locationId)
                val v = LocationCache.findInfo(geoId)
                    ?: throw IllegalStateException("$geoId not found in LocationInfoCache")
                applyLocationInfo(v)
                if (isStarted()) {
                    getPendingChanges().markHomeChanged(true)
                    getPendingChanges().markGeoChanged(true)
                }
            }
            if (this@LocationManager.isGeoLocationEnabled && isStarted()) {
                getPendingChanges().markHomeChanged(true)
            }
            // Schedules validate so any marked changes are published.
            pulseWorker()
        }
    }

    /**
     * Every mutator funnels through here. It reuses the current delta or creates one, and requests
     * a full save on each call. It does not schedule the worker; callers do that with pulseWorker.
     */
    fun getPendingChanges(): LocationManagerDelta {
        worker.resume()
        checkThread()
        var delta = pendingChanges
        if (delta == null) {
            delta = LocationManagerDelta()
            pendingChanges = delta
        }
        updater.requestFullSave()
        return delta
    }

    /**
     * Marks home as changed whenever the geo location value changes, but does not schedule the
     * worker.
     */
    private val locationValueListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            getPendingChanges().markHomeChanged(true)
        }
    }

    /**
     * Throws when the id cannot be resolved or its info is not in LocationCache.
     */
    fun resolveLocationId(locationId: String): String {
        return checkNotNull(findLocationName(locationId))
    }

    fun findLocationName(locationId: String?): String? {
        checkThread()
        if (locationId == null) return null
        // HOME_ID is resolved first, so the lookup is done with a concrete id; the cached info's
        // id is returned, or null when it is not cached.
        val i = LocationCache.findInfo(resolveId(locationId))
        return i?.id
    }

    fun getHomeLocationId(): String {
        checkThread()
        return checkNotNull(resolveId(HOME_ID))
    }

    fun containsRecent(locationId: String?): Boolean {
        checkThread()
        return myRecents.indexOf(locationId) != -1
    }

    fun addRecents(locations: List<String>, isFavorite: Boolean) {
        checkThread()
        print("LocationManager", "addRecents: " + locations.size)
        // Only for initial loading: both structures must be empty, or it throws.
        if (!myRecents.isEmpty() || !recentsMap.isEmpty()) throw IllegalStateException("Recents NOT empty")
        for (i in locations.indices) {
            val locationId = locations.get(i)
            // In debug builds a duplicate in the input throws; otherwise the repeat is silently
            // skipped. An id already in the map but not in the list is logged and skipped.
            if (myRecents.contains(locationId)) {
                if (DebugFlags.enabled) throw IllegalStateException("Duplicate location $locationId")
            } else {
                if (recentsMap.get(locationId) != null) {
                    Logger.setExtra("id", locationId)
                    Logger.recordException(IllegalStateException("Location is already added"))
                    continue
                }
                myRecents.add(locationId)
                recentsMap.put(locationId, RecentLocation(isFavorite))
            }
        }
        // Marks recents changed even before start, unlike the other recents mutators.
        if (!locations.isEmpty()) getPendingChanges().markRecentsChanged(true)
    }

    // Drops the oldest non-favorite recents while there are more than 70
    private fun trimRecents() {
        checkThread()
        while (myRecents.size > 70) {
            val id = myRecents.get(myRecents.size - 1)
            val s = recentsMap.get(id) as RecentLocation
            // Stops at the first favorite found at the tail, so the list can stay above 70. With
            // favorites kept at the front, this removes only non-favorites from the end.
            if (s.isFavorite) break
            myRecents.removeAt(myRecents.size - 1)
            recentsMap.remove(id)
            if (DebugFlags.enabled && myRecents.contains(id)) throw IllegalStateException("Duplicate location id $id")
            print("LocationManager", "removeOldRecents: removing $id")
        }
    }

    // "#home" resolves to the geo location, the fixed home, the ip location or the default location
    fun resolveId(locationId: String?): String? {
        checkThread()
        if (locationId == null) return null
        // "auto" passes through unchanged; detectIpLocation builds its task with that id.
        if (locationId == "auto") return locationId
        if (locationId == HOME_ID) {
            // Resolution order for home: geo id if geo is enabled and known, then the fixed home,
            // then the IP location, then the default id.
            if (isGeoLocationEnabled) {
                val geoId = myGeoLocation.locationId
                if (geoId != null) return geoId
            }
            if (getFixedHomeId() != null) return getFixedHomeId()
            val ip = ipLocation?.locationId
            if (ip != null) {
                // An IP id is used only if it is cached or the cache reports ready; otherwise the
                // miss is logged and the default id is returned.
                if (!LocationCache.isReady() && LocationCache.findInfo(ip) == null) {
                    Logger.setExtra("locationIpId", ip)
                    Logger.recordException(IllegalStateException("Info missing for ip location, default location resolved instead"))
                    return GeoIdUtils.normalizeId("2640729")
                }
            }
            return ip ?: GeoIdUtils.normalizeId("2640729")
        }
        // Every other id goes through GeoIdUtils.normalizeId.
        return GeoIdUtils.normalizeId(locationId)
    }

    /**
     * Home is selected first with sr set, so it skips the recents step; then info.id becomes the
     * fixed home.
     */
    fun setHomeInfo(info: LocationInfo) {
        checkThread()
        val id = info.id
        applySelection(HOME_ID, true)
        setFixedHomeId(id)
    }

    var ipLocation: LocationIdHolder? = null
        get() {
            checkThread()
            return field
        }

    fun selectLocation(id: String) {
        checkThread()
        applySelection(id, false)
    }

    /**
     * With sr false, the resolved id must start with "gn:" and the id is added to recents. With sr
     * true, recents are skipped, as setHomeInfo and applyLocationInfo do for home.
     */
    fun applySelection(id: String, sr: Boolean) {
        checkThread()
        print("LocationManager", "selectLocation: id=$id, sr=$sr")
        // Selecting the already selected id changes nothing and marks nothing.
        if (selectedLocationId == id) return
        val locationId = resolveId(id)
        if (locationId != null && !sr) {
            if (!locationId.startsWith("gn:")) throw IllegalStateException("gn missing, id=$locationId")
            if (id == HOME_ID) {
                val e = IllegalStateException("Home location not allowed in recents")
                if (DebugFlags.enabled) throw e
                Logger.recordException(e)
            }
            addLocation(id)
        }
        selectedLocationId = id
        if (started) getPendingChanges().markSelectionChanged(true)
    }

    /**
     * Throws for home, for an unknown id, and when the flag already has the requested value.
     */
    fun setFavorite(locationId: String, isFavorite: Boolean) {
        checkThread()
        print("LocationManager", "setFavorite: $locationId, $isFavorite")
        if (HOME_ID == locationId) throw RuntimeException("Home location not allowed in favorites")
        val resolvedId = checkNotNull(resolveId(locationId))
        check(resolvedId.startsWith("gn:")) { "gn missing, id=$locationId" }
        if (resolvedId == "") Logger.recordException(IllegalStateException("locationId can't be null or empty"))
        if (!recentsMap.containsKey(resolvedId)) throw RuntimeException("unknown location id: $resolvedId")
        val r = checkNotNull(recentsMap.get(resolvedId))
        val favorite = r.isFavorite
        check(favorite != isFavorite) { "Location is already in state isFavorite=" + isFavorite }
        r.isFavorite = isFavorite

        // Reinserts the entry just after the last remaining favorite. Turning b on in [F1, a, b]
        // gives [F1, b, a]; turning F1 off in [F1, F2, a] gives [F2, F1, a].
        myRecents.remove(resolvedId)
        val iterator = myRecents.listIterator(myRecents.size)
        var pos = -1
        while (iterator.hasPrevious()) {
            val id = iterator.previous()
            val r2 = recentsMap.get(id)
            if (r2 != null && r2.isFavorite) {
                pos = iterator.nextIndex()
                break
            }
        }
        // No favorite left gives position 0; otherwise the slot right after the last favorite.
        if (pos < 0) pos = 0 else pos++ // new position for favorite
        val contains = myRecents.contains(locationId)
        if (DebugFlags.enabled && contains) {
            throw IllegalStateException("Duplicate location $locationId")
        }
        if (!contains) {
            myRecents.add(pos, resolvedId)
        }
        if (started) getPendingChanges().markRecentsChanged(true)
    }

    /**
     * Setting the same value again is a no-op. Clearing to null is logged unless the updater
     * reports skipped locations.
     */
    fun setFixedHomeId(id: String?) {
        checkThread()
        if (getFixedHomeId() == id) return
        if (id == null && !updater.hasSkippedLocations) {
            Logger.recordException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
        }
        val prevFixedHome = myFixedHomeId
        myFixedHomeId = id
        // When one fixed home replaces another, the old one is kept as a recent.
        if (id != null && prevFixedHome != null) {
            insertRecent(prevFixedHome)
            if (started) getPendingChanges().markLocationChanged(true)
        }
        if (started) {
            // fixedHomeEvent fires only for the null-to-set transition after start; later changes
            // mark home changed.
            if (prevFixedHome == null && id != null) {
                fixedHomeEvent.emit(id)
            }
            getPendingChanges().markHomeChanged(true)
        }
    }

    /**
     * HOME_ID is refused, throwing in debug and logging otherwise. Any other id is inserted after
     * the favorites, then the list is trimmed to its limit.
     */
    fun addLocation(locationId: String) {
        checkThread()
        if (locationId == HOME_ID) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (DebugFlags.enabled) throw e
            Logger.recordException(e)
            return
        }
        insertRecent(locationId)
        trimRecents()
    }

    /**
     * Watching is updated here only after start; before that, start() picks up the flag when it
     * calls updateGeoLocationWatching.
     */
    fun setGeoLocationOn(on: Boolean) {
        checkThread()
        if (geoLocationOn == on) return
        geoLocationOn = on
        if (started) {
            getPendingChanges().markHomeChanged(true)
            updateGeoLocationWatching()
        }
    }

    /**
     * A non-null info is marked dirty. If its server data names a city, that city must be cached
     * or this throws. The info's id then becomes the fixed home.
     */
    fun applyLocationInfo(info: LocationInfo?) {
        checkThread()
        if (info != null) {
            info.isDirty = true
            val id = info.id
            val w = info.requireServer()
            if (w.hasCity()) {
                val locationId = checkNotNull(w.cityId)
                if (LocationCache.findInfo(locationId) == null) throw IllegalStateException("${w.cityId} not found in LocationInfoCache")
            }
            setFixedHomeId(id)
        }
        // Home is selected even when info is null.
        val s = HOME_ID
        applySelection(s, true)
    }

    /**
     * Like insertRecent, but honours a requested position and marks nothing in the delta. An
     * existing favorite is left where it is; an existing non-favorite is removed and then placed
     * again.
     */
    fun addRecentAt(position: Int, locationId: String) {
        print("LocationManager", "addRecent: pos=$position, $locationId")
        checkThread()
        checkLocationId(locationId)
        val exists = recentsMap.containsKey(locationId)
        if (exists) {
            val s = checkNotNull(recentsMap.get(locationId))
            if (s.isFavorite) return
            myRecents.remove(locationId)
        }

        // Finds the index of the last favorite by scanning from the end; -1 when there are none.
        val iterator = myRecents.listIterator(myRecents.size)
        var lastFavoritePos = -1
        while (iterator.hasPrevious()) {
            val id = iterator.previous()
            val r2 = recentsMap.get(id)
            if (r2 != null && r2.isFavorite) {
                lastFavoritePos = iterator.nextIndex()
                break
            }
        }
        var pos = position
        // The position is pushed past the favorites: in [F1, a, b] a request for 0 becomes 1.
        if (pos <= lastFavoritePos) pos = lastFavoritePos + 1
        // A position past the last index means append: in [F1, a, b] a request for 5 becomes -1,
        // and the id is added at the end.
        if (pos > myRecents.size - 1) pos = -1
        if (DebugFlags.enabled && myRecents.contains(locationId)) {
            throw IllegalStateException("Duplicate location id=$locationId")
        }
        print("LocationManager", "addRecent: inserting to pos=$pos")
        if (!myRecents.contains(locationId)) {
            if (pos < 0) myRecents.add(locationId) else myRecents.add(pos, locationId)
        }
        if (!exists) recentsMap.put(locationId, RecentLocation())
        check(!DebugFlags.enabled || myRecents.contains(locationId) && recentsMap.containsKey(locationId)) { "Inconsistent recent location collection state" }
    }

    /**
     * Puts the id right after the last favorite, or at the front when there are none. Favorites
     * already in recents are left untouched.
     */
    fun insertRecent(locationId: String) {
        checkThread()
        print("LocationManager", "addRecent: $locationId")
        checkLocationId(locationId)
        val exists = recentsMap.containsKey(locationId)
        if (exists) {
            val s = checkNotNull(recentsMap.get(locationId))
            if (s.isFavorite) return
            myRecents.remove(locationId)
        }

        // In [F1, F2, a, b], the scan stops on F2 at index 1, so x is inserted at 2, giving [F1,
        // F2, x, a, b].
        val iterator = myRecents.listIterator(myRecents.size)
        var pos = -1
        while (iterator.hasPrevious()) {
            val id = iterator.previous()
            val r2 = recentsMap.get(id)
            if (r2 != null && r2.isFavorite) {
                pos = iterator.nextIndex()
                break
            }
        }
        if (pos < 0) pos = 0 else pos++ // new position for recent
        if (DebugFlags.enabled && myRecents.contains(locationId)) {
            throw IllegalStateException("Duplicate location id=$locationId")
        }
        if (!myRecents.contains(locationId)) {
            myRecents.add(pos, locationId)
        }
        if (!exists) recentsMap.put(locationId, RecentLocation())
        check(!DebugFlags.enabled || myRecents.contains(locationId) && recentsMap.containsKey(locationId)) { "Inconsistent recent location collection state" }
        if (started) getPendingChanges().markRecentsChanged(true)
    }

    /**
     * Schedules the worker, which runs validate to publish pending changes.
     */
    fun pulseWorker() {
        worker.schedule()
    }

    fun start() {
        // Set before the other steps, so changes they cause are recorded in the delta. Afterwards
        // it restores the last geo location, applies the geo switch, starts the throttle timer and
        // emits homeEvent.
        started = true
        checkThread()
        geoLocationWatcher.restoreLastLocation()
        updateGeoLocationWatching()
        myThrottleTimer.start()
        homeEvent.emit()
    }

    /**
     * Throws if the IP location is already known. The returned task is also kept in
     * ipLocationDetectTask, which isLocationTaskRunning reads.
     */
    fun detectIpLocation(): LocationInfoLoadTask {
        checkThread()
        if (ipLocation != null) {
            throw IllegalStateException("ipLocationInfo is already known")
        }
        val loc = Location2("auto")
        loc.label = "IpLocationDetectTask"
        val ipLocationDetectTask = LocationInfoLoadTask(loc)
        ipLocationDetectTask.name = "IpLocationDetectTask"
        ipLocationDetectTask.onFinishSignal.addListenerNow(ipLocationDetectListener)
        ipLocationDetectTask.start()
        this.ipLocationDetectTask = ipLocationDetectTask
        return ipLocationDetectTask
    }

    private val ipLocationDetectListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            checkThread()
            val task = value.task as LocationInfoLoadTask
            // A cancelled or failed task returns early, keeping both its listener and the
            // ipLocationDetectTask reference.
            if (task.isCancelled) return
            if (task.error != null) {
                severe("ipLocationDetect task error...\n${task.error}")
                return
            }
            task.onFinishSignal.unsubscribe(this)
            ipLocationDetectTask = null
            val loc1 = checkNotNull(task.result)
            val h2 = LocationIdHolder()
            // The stored IP id is taken from the result's server data; the event carries the
            // result's own id.
            h2.locationId = loc1.requireServer().id
            ipLocation = h2
            print("ip location detected...\n$loc1")
            fixedHomeEvent.emit(loc1.id)
            loc1.isDirty = true
            loc1.apply()
            notifyLocationChanged()
            pulseWorker()
        }
    }

    var ipLocationDetectTask: LocationInfoLoadTask? = null
        get() {
            checkThread()
            return field
        }
        set(task) {
            checkThread()
            field = task
        }

    fun reset() {
        clearRecents()
    }

    fun updateGeoLocationWatching() {
        checkThread()
        val on = isGeoLocationEnabled
        print("LocationManager.updateGeoLocationWatching(), " + on + ", isGeoLocationAvailable=" + this.isGeoLocationAvailable + ", isGeoLocationOn=" + isGeoLocationSwitchedOn())
        // Acts only on a change of state, so listeners are never attached twice and each
        // acquireMonitoring is paired with one releaseMonitoring.
        if (isLocationMonitoring == on) return
        isLocationMonitoring = on
        val m = geoLocationWatcher
        if (on) {
            m.locationInfoSignal.addListenerNow(geoListener)
            myGeoLocation.changeEvent.addListenerNow(locationValueListener)
            m.acquireMonitoring()
        } else {
            m.locationInfoSignal.unsubscribe(geoListener)
            myGeoLocation.changeEvent.unsubscribe(locationValueListener)
            m.releaseMonitoring()
        }
    }

    /**
     * Empties both recents structures together. A location change is marked only while
     * LocationCache.isReady() returns false.
     */
    fun clearRecents() {
        checkThread()
        myRecents.clear()
        recentsMap.clear()
        if (!LocationCache.isReady()) {
            notifyLocationChanged()
        }
    }

    // The names its callers use for the members above.

    val geoLocation: GeoLocationInfo
        @JvmName("geoLocationValue") get() = myGeoLocation

    /**
     * The JvmName keeps the JVM getter from clashing with the getHomeLocationId() method above.
     */
    val homeLocationId: String
        @JvmName("homeLocationIdValue") get() = getHomeLocationId()

    fun resolveHomeId(): String = getHomeLocationId()

    val currentId: String?
        get() = resolveId(selectedLocationId)

    val currentLocation: String?
        get() = resolveId(selectedLocationId)

    fun resolveSelectedId(): String? = resolveId(selectedLocationId)

    val isHome: Boolean
        get() = selectedLocationId == HOME_ID

    // Home is found automatically when it resolves to the geo or ip location rather than the
    // fixed home.
    val isAutoLocation: Boolean
        get() = resolveId(HOME_ID) != getFixedHomeId()

    // The names the weather settings, the location info load and the geo downloader use.

    /** The manager's own load, while it runs; info loads wait for it before writing the cache. */
    val pendingTask: LocationManagerLoadTask?
        get() = homeListener?.takeIf { it.isRunning() }

    /**
     * Only the UNDEF default is assigned here; callers set the other values through homeSource.
     */
    enum class HomeSource {
        UNDEF,
        GLOBAL_ADDED,
        LOCALE_ADDED
    }

    companion object {
        private const val HOME_ID = "#home"

        /**
         * NaN yields null. Other values get five decimals with a US locale, so the separator is
         * always a dot: 12.3456789 becomes "12.34568".
         */
        fun formatCoordinate(v: Double): String? {
            if (v.isNaN()) return null
            return String.format(java.util.Locale.US, "%.5f", v)
        }

        fun formatLatitude(lat: Double): String? {
            return formatCoordinate(lat % 90)
        }

        fun formatLongitude(lng: Double): String? {
            return formatCoordinate(lng % 180)
        }
    }
}
