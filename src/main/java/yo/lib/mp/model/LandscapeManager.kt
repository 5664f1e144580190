/*
 * Picks the landscape id that applies to a location and stores the default landscape id and the
 * random controller's options as JSON. A location's landscape comes from its cached info through
 * findLandscapeId, is weighed against the geo location's landscape for home and for "#global", and
 * falls back to defaultLandscapeId. Resolve methods then turn "#random" into the random
 * controller's current id. LoadTask loads the repository and then calls readJson. After start(),
 * invalidate() resumes validateAction, which runs validate() and save() to write the options JSON;
 * invalidate() calls made before start() are held until start().
 */
package yo.lib.mp.model

import app.analytics.Analytics2
import base.threadChecker
import app.model.StoreConfig
import device.DeviceInfo
import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.location2.LocationCache
import app.location2.LocationInfo
import rs.core.event.ActionSignal
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.ThreadBoundJob
import server.ServerConfig
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.RandomLandscapeController

class LandscapeManager {
    @JvmField
    val repo = LandscapeRepository()
    /**
     * Not null until the load has finished: LoadTask.doAfterFinish sets it to null, so null means
     * the repository load and readJson are done.
     */
    var loadTask: LoadTask? = LoadTask(this)
    var diskRepo: LandscapeDiskRepository = LandscapeFileRepository()
    val onChange = ActionSignal()

    var randomController = RandomLandscapeController(this)

    private var isStarted = false
    private var isInvalidatePending = false

    /**
     * apply() schedules this job and invalidate() resumes it; both paths end in validate(), which
     * writes the options JSON.
     */
    private val validateAction =
        ThreadBoundJob({ validate() }, "LandscapeManager")

    fun afterYoModelLoaded() {
        LandscapeServer.defaultParams = Analytics2.buildParams(ServerConfig.params)
        randomController.afterYoModelLoaded()
    }

    fun apply() {
        validateAction.schedule()
    }

    private fun save() {
        // Collects "defaultId" plus whatever the random controller adds, then hands the encoded
        // string to a repository write task.
        val json = HashMap<String, JsonElement>()
        writeJson(json)
        val jsonString = JsonUtils.encodeOrNullLiteral(JsonObject(json))
        LandscapeRepository.WriteOptionsJsonTask(jsonString).start()
    }

    internal fun validate() {
        save()
    }


    /**
     * Works from the location's own or inherited landscape, its photo landscape, the geo
     * location's landscape and the default, in that order of preference. For example, with
     * location "#home", geo enabled, not a tablet, geo landscape "a" and location landscape "b",
     * the result is "b" unless the geo info's isLandscapeOverridesLocation is set, in which case
     * it is "a". The result may be "#random"; the resolve methods expand it.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        threadChecker.check()
        val locationManager = YoModel.locationManager
        val locationName = locationManager.findLocationName(locationId)
        // Without cached info the location's own or photo landscape is unknown, so only the geo or
        // default landscape can apply.
        val info = LocationCache.findInfo(locationName)
        var fenneRenId = if (info != null) findLandscapeId(info) else null
        val geoLocationInfo = locationManager.geoLocation
        var geoLandscapeId = geoLocationInfo.landscape
        val isHome = locationId == "#home" && locationManager.isGeoLocationEnabled

        // "#global" means use the default landscape, except when geo is enabled and this location
        // is the geo location itself; then the geo landscape wins.
        val isGlobal = fenneRenId == "#global"
        if (isGlobal) {
            fenneRenId = defaultLandscapeId
            if (locationManager.isGeoLocationEnabled && geoLandscapeId != null) {
                if (locationName == locationManager.findLocationName(geoLocationInfo.locationId)) {
                    fenneRenId = geoLandscapeId
                }
            }
        }
        if (isHome) {
            if (DeviceInfo.isTablet) {
                // Tablets always take the geo landscape for home, falling back to the default one
                return geoLandscapeId ?: defaultLandscapeId
            }
            // && binds tighter than ||, so the location's own landscape replaces the geo one when
            // the geo one is null, or when geo does not override, the location has a landscape,
            // and it is not "#global".
            if (geoLandscapeId == null || !geoLocationInfo.isLandscapeOverridesLocation &&
                fenneRenId != null && !isGlobal
            ) {
                geoLandscapeId = fenneRenId
            }
        } else {
            // Locations other than an enabled-geo home ignore the geo landscape entirely.
            geoLandscapeId = fenneRenId
        }
        return if (geoLandscapeId != null) geoLandscapeId else defaultLandscapeId
    }

    val selectedLandscapeId: String
        get() = findLandscapeIdForLocationId(YoModel.locationManager.selectedLocationId)


    /**
     * Reads json after landscape repository has loaded.
     */
    fun readJson() {
        // A missing "defaultId" leaves the field null, so defaultLandscapeId falls back to its
        // fixed id.
        _defaultLandscapeId = JsonUtils.getString(this.repo.optionsJson, "defaultId")
        this.randomController.readJson()
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        threadChecker.check()
        // Only "#random" is mapped; any other id, concrete or not, passes through unchanged.
        return if (abstractLandscapeId == "#random") {
            this.randomController.currentId
        } else abstractLandscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        threadChecker.check()
        return resolveLandscapeId(this.findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        threadChecker.check()
        if (landscapeId == null) {
            return null
        }
        return this.resolveLandscapeId(landscapeId)
    }

    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(selectedLandscapeId)
    }

    /**
     * For home with geo enabled and a "#global" landscape, the choice is stored on the geo
     * location and home keeps "#global"; otherwise it is stored on the location's own info. If
     * nothing changes, it returns before any apply or notification. checkNotNull throws when the
     * location id has no name.
     */
    fun selectLandscape(locationId: String, landscapeId: String) {
        threadChecker.check()
        val locationManager = StoreConfig.locationManager
        val locationName = checkNotNull(locationManager.findLocationName(locationId))
        val locationInfo = LocationCache.getOrCreate(locationName)
        if (locationId == "#home" && locationManager.isGeoLocationEnabled && findLandscapeId(locationInfo) == "#global") {
            val geoLocationInfo = locationManager.geoLocation
            if (geoLocationInfo.landscape != landscapeId) {
                locationInfo.landscapeId = "#global"
                geoLocationInfo.landscape = landscapeId
            } else {
                //no need to notify
                return
            }
        } else {
            if (locationInfo.landscapeId == landscapeId) {
                return
            }
            locationInfo.landscapeId = landscapeId
        }
        locationInfo.apply()
        locationManager.notifyLocationChanged()
        locationManager.pulseWorker()
    }

    /**
     * Changes the default landscape id and notifies listeners when it differs from the current one.
     */
    fun setDefaultLandscapeId(value: String) {
        if (this._defaultLandscapeId == value) {
            return
        }
        this._defaultLandscapeId = value
        // invalidate() runs before emit, so the save is queued by the time listeners react.
        invalidate()
        onChange.emit()
    }

    fun start() {
        // The repository starts before the random controller. A pending invalidate is flushed only
        // after both have started, so the first save sees started state.
        isStarted = true
        threadChecker.check()
        this.repo.start()
        this.randomController.start()
        if (isInvalidatePending) {
            invalidate()
        }
    }

    /**
     * Collects the options JSON.
     */
    fun writeJson(json: HashMap<String, JsonElement>) {
        JsonUtils.putString(json, "defaultId", this._defaultLandscapeId)
        this.randomController.writeJson(json)
    }

    fun invalidate() {
        // Before start() the request is only remembered; start() replays it once.
        if (!isStarted) {
            isInvalidatePending = true
            return
        }
        this.validateAction.resume()
    }

    private var _defaultLandscapeId: String? = null
    /**
     * Landscape id used when a location has no landscape of its own.
     */
    val defaultLandscapeId: String
        get() = _defaultLandscapeId
                ?: "com.yowindow.village"

    /**
     * Adds the repository's load task only if addOrNot accepts it, reads the options JSON once the
     * composite finishes, and then clears the manager's loadTask reference.
     */
    class LoadTask(val manager: LandscapeManager) : CompositeTask() {
        override fun doInit() {
            addOrNot(manager.repo.loadTask)
        }

        override fun doFinish(e: TaskEvent) {
            manager.readJson()
        }

        override fun doAfterFinish() {
            manager.loadTask = null
        }
    }

    companion object {
        /**
         * Precedence: inherited home landscape, then the location's own landscape, then the photo
         * landscape through LandscapeServer, then a fixed id for feature code "AIRP", else null.
         */
        fun findLandscapeId(locationInfo: LocationInfo): String? {
            threadChecker.check()
            /**
             * Landscape of the home location wins when it is inherited
             */
            var result = locationInfo.landscapeId
            // When the landscape is inherited and a home exists, the home's value replaces the
            // location's even if it is null. A null then falls through to the photo landscape.
            if (locationInfo.requireServer().isLandscapeInherited && locationInfo.homeInfo != null) {
                result = checkNotNull(locationInfo.homeInfo).landscapeId
            }
            if (result != null) {
                return result
            }

            /**
             * Photo landscape comes next
             */
            val photoId = locationInfo.requireServer().fenneRenId
            if(photoId == null){
                return  if (locationInfo.requireServer().featureCode == "AIRP") "com.yowindow.airport" else null
            }
            return LandscapeServer.resolveFenneRenId(photoId)
        }
    }
}
