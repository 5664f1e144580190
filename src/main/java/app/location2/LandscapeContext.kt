package app.location2

import app.location2.WeatherLocation
import app.location2.LocationCache
import app.location2.LocationLoadOptions
import yo.core.location.LocationManager
import app.weather.LocationWeather
import app.weather.PendingChanges
import astro.SolarPositionCalc
import device.DeviceInfo
import device.Host
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.thread.ThreadController
import runtime.Clock
import app.time.TimeUtils
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

/**
 * Selected location of one client.
 *
 * The selection is made on the main thread and then mirrored to [thread], where the
 * "pending" state lives and where [changes] is dispatched.
 */
class Location3(val locationManager: LocationManager, @JvmField val clientItem: String) {

    /** Dispatches a [DeltaEvent] carrying a [RefreshFlags] on [thread]. */
    @JvmField
    val changes = FunctionSignal()

    /** Original id used to create this context. */
    @JvmField
    val originalId: String = clientItem

    /**
     * Construction throws when no GL thread controller exists.
     */
    val thread: ThreadController = Clock.getCurrentController()
        ?: throw NullPointerException("threadController is null")

    @JvmField
    val locationLoader = LocationWeather(this)

    val sunMoonStateComputer by lazy { SolarPositionCalc() }

    // Accumulated changes, dispatched by fireStateChange()
    private var stateDelta: RefreshFlags? = null

    private var currentId: String? = null

    /**
     * Read only on the main thread. The GL-thread mirror is pendingInfo.
     */
    var mainInfo: LocationInfo? = null
        get() {
            Clock.getMainThreadController().assertThread()
            return field
        }
        private set

    var isHomeSelected = false
        get() {
            Clock.getMainThreadController().assertThread()
            return field
        }
        private set

    /** Raw id requested by the caller of [select]. */
    var requestedId: String? = null
        get() {
            thread.assertThread()
            return field
        }
        private set

    var isInitialSelection = false

    var resolvedId: String? = null
        get() {
            thread.assertThread()
            return field
        }
        private set

    /** Copy of the main location info, owned by [thread]. */
    var pendingInfo: LocationInfo? = null
        get() {
            thread.assertThread()
            return field
        }
        private set

    var isPendingHomeSelected = false
        get() {
            thread.assertThread()
            return field
        }
        private set

    var isPendingHomeUnfixed = false
        get() {
            thread.assertThread()
            return field
        }
        private set

    /**
     * Written on the GL thread inside posted blocks.
     */
    var hasGeoFix = false

    /**
     * Written on the GL thread inside posted blocks.
     */
    var offsetHours: Float = 0f

    var isDisposed = false
        private set

    private var pendingName: String? = null

    // True once the location manager listener is registered
    private var subscribed = false

    private val locationListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            Clock.getMainThreadController().assertThread()
            val infoDelta = (value as DeltaEvent).delta as LocationLoadOptions
            if (isDisposed) {
                return
            }
            var info = mainInfo ?: error("myMainInfo is null")
            val offset = if (isAutoDetected(checkNotNull(selectedId))) TimeUtils.getOffsetHours() else info.scaleFactor
            // When the main and GL threads differ, a copy is posted so the GL thread never shares
            // the object the main thread keeps changing. It is sealed before crossing threads.
            if (!thread.isCurrentThread) {
                info = info.copy()
            }
            info.seal()
            val sealedInfo = info
            thread.post {
                if (isDisposed) {
                    return@post
                }
                offsetHours = offset
                // When pendingInfo is null, nothing is copied, but onInfoChange still fires.
                if (pendingInfo != sealedInfo) {
                    pendingInfo?.copyFrom(sealedInfo)
                }
                onInfoChange()
            }
            locationLoader.onLocationInfoChange(infoDelta)
        }
    }

    private val locationManagerListener: ObjectEventListener<DeltaEvent> = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            Clock.getMainThreadController().assertThread()
            if (isDisposed) {
                return
            }
            val managerDelta = value.delta as LocationManagerDelta
            print("Location.onLocationManagerChange(), eventDelta...\n" + managerDelta + ", id=" + selectedId)
            // Only home or whole-list changes can move the resolved location. Other manager deltas
            // are ignored.
            if (!managerDelta.isHomeChanged && !managerDelta.allChanged) {
                return
            }
            val mappedId = checkNotNull(locationManager.resolveId(selectedId))
            var info = LocationCache.findInfo(mappedId) ?: error("LocationInfo not found, id=$mappedId")
            // Listeners are moved only when the resolved info object itself changes.
            if (mainInfo != info) {
                mainInfo?.eventDispatcher?.unsubscribe(locationListener)
                info.eventDispatcher.addListenerNow(locationListener)
                mainInfo = info
            }
            // Unlike select(), this does not check GPS or Play services availability.
            val homeSelected = "#home" == selectedId && locationManager.isGeoLocationEnabled
            isHomeSelected = homeSelected
            val geoLocationId = locationManager.myGeoLocation.locationId
            val homeUnfixed = locationManager.getFixedHomeId() == null
            val autoDetected = isAutoDetected(checkNotNull(selectedId))
            val offset = if (autoDetected) TimeUtils.getOffsetHours() else info.scaleFactor
            val isHome = info.id == "#home" || info.id == locationManager.resolveHomeId()
            if (!thread.isCurrentThread) {
                info = info.copy()
            }
            info.seal()
            val sealedInfo = info
            thread.post {
                if (isDisposed) {
                    return@post
                }
                hasGeoFix = autoDetected
                offsetHours = offset
                isInitialSelection = isHome
                resolvedId = mappedId
                // A fresh LocationInfo is built so pendingInfo never aliases mainInfo or the
                // sealed copy.
                pendingInfo = LocationInfo(WeatherLocation()).apply { copyFrom(sealedInfo) }
                isPendingHomeSelected = homeSelected
                pendingName = geoLocationId
                isPendingHomeUnfixed = homeUnfixed
                delta.homeChanged = managerDelta.isHomeChanged
                delta.allChanged = managerDelta.allChanged
                fireStateChange()
            }
            locationLoader.start()
        }
    }

    private val weatherListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            thread.assertThread()
            var weatherDelta = (value as DeltaEvent).delta as PendingChanges
            // A second weather change before dispatch is reported as a full change
            if (delta.weatherChanged != null) {
                weatherDelta = PendingChanges()
                weatherDelta.all = true
            }
            delta.weatherChanged = weatherDelta
            fireStateChange()
        }
    }

    /** Pending delta, created on first access. */
    val delta: RefreshFlags
        get() = stateDelta ?: RefreshFlags().also { stateDelta = it }

    val selectedId: String?
        get() {
            Clock.getMainThreadController().assertThread()
            return currentId
        }

    /** The selected id, as the widgets read it (main thread); on [thread] the id requested there. */
    val id: String?
        get() = if (Clock.getMainThreadController().isCurrentThread) selectedId else requestedId

    val fixedHomeId: String?
        get() = locationManager.getFixedHomeId()

    /** Dispatches the pending delta, if any. */
    fun fireStateChange() {
        thread.assertThread()
        // The pending delta is cleared before emitting, so a listener that touches delta during
        // dispatch starts a new delta instead of changing the one being sent.
        val pending = stateDelta ?: return
        val event = DeltaEvent(Event.changeType(), pending)
        stateDelta = null
        changes.emit(event)
    }

    private fun onInfoChange() {
        thread.assertThread()
        delta.infoChanged = true
        fireStateChange()
    }

    private fun setCurrentId(id: String?) {
        checkNotNull(id)
        // This throws when the id is null or its stripped form is empty.
        require(GeoIdUtils.requireStrippedId(id) != "")
        currentId = id
    }

    /** True when the home location should use the device time zone. */
    private fun isAutoDetected(id: String): Boolean {
        Clock.getMainThreadController().assertThread()
        val mappedId = checkNotNull(locationManager.resolveId(id))
        val info = LocationCache.findInfo(mappedId)
        if (id == "#home" && info != null) {
            if (info.isAuto()) {
                val options = GeneralOptions
                if (options.isShowDeviceTimeZoneForHome() != false || options.isShowDeviceTimeZoneForHome() == true) {
                    return true
                }
            }
        }
        return false
    }

    fun getEffectiveName(): String? {
        thread.assertThread()
        // A selected home shows the geo location's selected id. Otherwise the parent's name is
        // used.
        if (isPendingHomeSelected) {
            val name = pendingName
            if (name != null) {
                return name
            }
        }
        return pendingInfo?.getParent()?.name
    }

    fun isNight(time: Long): Boolean {
        thread.assertThread()
        val info = pendingInfo
        var night = false
        if (info != null) {
            val position = info.earthPosition
            if (position != null) {
                sunMoonStateComputer.setTime(time)
                // A sun elevation below zero counts as night. This is false when no pending info
                // or earth position exists.
                if (sunMoonStateComputer.getSunPosition(position).elevation < 0.0) {
                    night = true
                }
            }
        }
        return night
    }

    fun select(locationId: String, glCallback: () -> Unit) {
        Clock.getMainThreadController().assertThread()
        val id = GeoIdUtils.normalizeId(locationId)
        // Reselecting the current id only posts the callback. No state changes and no event fires.
        if (selectedId == id) {
            thread.post(glCallback)
            return
        }
        val previousId = currentId
        setCurrentId(id)
        // The manager listener is registered once for the life of this context. dispose() removes
        // it.
        if (!subscribed) {
            subscribed = true
            locationManager.geoEvent.addListenerNow(locationManagerListener)
        }
        // Only the main-thread accessors are safe here. selectedId asserts the main thread.
        val mappedId = locationManager.resolveId(selectedId) ?: throw RuntimeException("resolvedId is null")
        var mappedLocationInfo = LocationCache.findInfo(mappedId)
        val homeSelected = "#home" == selectedId && locationManager.isGeoLocationEnabled &&
            DeviceInfo.isGpsAvailable && Host.isGooglePlayServicesAvailable
        isHomeSelected = homeSelected
        val homeUnfixed = locationManager.getFixedHomeId() == null
        val geoLocationId = locationManager.myGeoLocation.locationId
        // This throws IllegalStateException after the manager listener is registered. The previous
        // id is restored first.
        if (mappedLocationInfo != null && !mappedLocationInfo.hasServer()) {
            currentId = previousId
            error("Location.select(), mainInfo is incomplete, id=$mappedId, skipped")
        }
        mainInfo?.eventDispatcher?.unsubscribe(locationListener)
        mainInfo = mappedLocationInfo
        mainInfo?.eventDispatcher?.addListenerNow(locationListener)

        val autoDetected = isAutoDetected(checkNotNull(selectedId))
        val isHome = mappedLocationInfo != null &&
            (mappedLocationInfo.id == "#home" || mappedLocationInfo.id == locationManager.resolveHomeId())
        // The device offset is used when the time zone is auto-detected or no info was found.
        val offset = if (!autoDetected && mappedLocationInfo != null) mappedLocationInfo.scaleFactor else TimeUtils.getOffsetHours()
        if (!thread.isCurrentThread) {
            mappedLocationInfo = mappedLocationInfo?.copy()
        }
        mappedLocationInfo?.seal()
        val sealedInfo = mappedLocationInfo
        val landscapeId = if (thread.isCurrentThread) null else YoModel.landscapeManager.findLandscapeIdForLocationId(id)
        // glCallback runs on every path of this block, including after dispose and on a repeated
        // request. On [thread] itself (a widget's location lives on the main thread) it runs at
        // once, so the pending state is there when select returns; from another thread it is posted.
        thread.run {
            if (isDisposed) {
                glCallback()
                return@run
            }
            // This compares the raw locationId, while the main-thread check uses the normalized
            // id.
            if (requestedId == locationId) {
                glCallback()
                return@run
            }
            requestedId = locationId
            pendingLandscapeId = landscapeId
            isInitialSelection = isHome
            resolvedId = mappedId
            hasGeoFix = autoDetected
            offsetHours = offset
            // The check keeps repeated selections from registering the weather listener twice.
            if (!locationLoader.changes.containsListener(weatherListener)) {
                locationLoader.changes.addListenerNow(weatherListener)
            }
            // A null sealedInfo leaves the previous pendingInfo in place.
            if (sealedInfo != null) {
                pendingInfo = LocationInfo(WeatherLocation()).apply { copyFrom(sealedInfo) }
            }
            isPendingHomeSelected = homeSelected
            isPendingHomeUnfixed = homeUnfixed
            pendingName = geoLocationId
            // switched marks a new selection, as opposed to an update of the current one. clear()
            // sets it too.
            delta.allChanged = true
            delta.switched = true
            fireStateChange()
            glCallback()
        }
        // This starts on the main thread right away; when [thread] is another thread, before the
        // posted block has updated the pending state.
        locationLoader.start()
    }

    fun requireRequestedId(): String {
        return checkNotNull(requestedId)
    }

    fun requirePendingInfo(): LocationInfo {
        return checkNotNull(pendingInfo)
    }

    fun requireMainInfo(): LocationInfo {
        return checkNotNull(mainInfo)
    }

    /**
     * The info as the calling thread sees it, under the names the weather and moment models read:
     * the main info on the main thread (the weather loads there), its mirror on [thread].
     */
    val info: LocationInfo?
        @JvmName("info") get() = if (Clock.getMainThreadController().isCurrentThread) mainInfo else pendingInfo

    fun getInfo(): LocationInfo? = info

    fun getLocationInfo(): LocationInfo? = info

    fun requireInfo(): LocationInfo = checkNotNull(info)

    val weather: LocationWeather
        get() = locationLoader

    val weatherData: LocationWeather
        get() = locationLoader

    fun getTimeZone(): Float = offsetHours

    /** The id selected on the main thread, where the weather loaders read it. */
    fun getLocationId(): String? = currentId

    /** The resolved id: the location manager's on the main thread, its mirror on [thread]. */
    @JvmName("getResolvedIdFn")
    fun getResolvedId(): String? =
        if (Clock.getMainThreadController().isCurrentThread) currentId?.let { locationManager.resolveId(it) } else resolvedId

    /**
     * The landscape shown for the selected location, as the landscape manager finds it on the main
     * thread; on another [thread] as it was found when the selection was mirrored there. Null while
     * no location is selected.
     */
    val landscapeId: String?
        get() = if (Clock.getMainThreadController().isCurrentThread) {
            currentId?.let { YoModel.landscapeManager.findLandscapeIdForLocationId(it) }
        } else {
            pendingLandscapeId
        }

    private var pendingLandscapeId: String? = null

    fun getResolvedInfo(): LocationInfo? = info

    @JvmName("getThreadFn")
    fun getThread(): ThreadController = thread

    /** The home may show the weather cached for the geo location (see AppSettings.findGeoRecord). */
    fun isTransientWeatherEnabled(): Boolean = isHomeSelected

    /**
     * The home is selected and follows the device's geo location: the main-thread state on the main
     * thread, its mirror on [thread].
     */
    fun isGeoLocation(): Boolean =
        if (Clock.getMainThreadController().isCurrentThread) isHomeSelected else isPendingHomeSelected

    /**
     * The selected location is the home: "#home" or the id the home resolves to (main thread); on
     * [thread] as the selection mirrored there found it.
     */
    fun isHome(): Boolean {
        if (!Clock.getMainThreadController().isCurrentThread) return isInitialSelection
        val id = selectedId ?: return false
        return id == "#home" || locationManager.resolveId(id) == locationManager.resolveHomeId()
    }

    fun validate() {
        check(!isDisposed) { "location is disposed" }
    }

    val events: FunctionSignal
        get() = changes

    /** The same change signal, under the name the charts, tiles and map flags listen on. */
    val onChange: FunctionSignal
        get() = changes

    /** Clears the selection on [thread] and notifies observers. */
    fun clear() {
        thread.assertThread()
        Clock.getMainThreadController().execute { currentId = null }
        requestedId = null
        resolvedId = null
        if (pendingInfo != null) {
            pendingInfo = null
        }
        if (locationLoader.changes.containsListener(weatherListener)) {
            locationLoader.changes.unsubscribe(weatherListener)
        }
        isPendingHomeSelected = false
        isPendingHomeUnfixed = false
        pendingName = null
        delta.allChanged = true
        delta.switched = true
        fireStateChange()
    }

    fun getPendingParentInfo(): LocationInfo? = pendingInfo?.getParent()

    fun selectById(locationId: String) {
        selectOnThread(locationId) {}
    }

    fun selectOnThread(locationId: String, glCallback: () -> Unit) {
        // select always runs through a main-thread post, even when called from the main thread.
        Clock.getMainThreadController().post { select(locationId, glCallback) }
    }

    fun dispose() {
        // isDisposed is set first, so tasks already posted to this thread return early.
        thread.assertThread()
        isDisposed = true
        locationLoader.changes.unsubscribe(weatherListener)
        locationLoader.dispose()
        // Main-thread listeners are removed on the main thread
        Clock.getMainThreadController().post {
            mainInfo?.eventDispatcher?.unsubscribe(locationListener)
            if (subscribed) {
                locationManager.geoEvent.unsubscribe(locationManagerListener)
            }
        }
    }

    val mainId: String?
        get() {
        Clock.getMainThreadController().assertThread()
        // When no info was found, this falls back to resolving the selected id.
        if (mainInfo == null) {
            return locationManager.resolveId(selectedId)
        }
        return mainInfo?.id
    }
}
