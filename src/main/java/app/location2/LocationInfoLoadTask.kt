/*
 * Produces a LocationInfo for one Location2 request as a composite of child tasks, constructed on
 * the main thread. An id request without coordinates and with skipServer off tries LocationCache,
 * then the database, and goes to the server only on a miss. From the server's "l" object the city
 * is resolved through the cache or the database, or through a second server request when it is
 * absent or its digest differs from e_city_digest. After any pending location-manager task,
 * onDownloadFinish merges both JSON nodes into cached LocationInfo objects, links district to
 * city, flags new or updated landscapes and notifies the cache.
 */
package app.location2

import app.location2.WeatherLocation
import app.location2.Location2
import yo.core.location.LocationManager
import app.json.JsonDownloadTask
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.locale.LocaleManager
import app.analytics.Logger
import app.model.StoreConfig
import app.net.NetworkMonitor
import app.net.UriUtils
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.SingleTaskRunner
import rs.core.task.Task2
import rs.core.task.TaskEvent
import server.ServerConfig
import runtime.Clock
import app.time2.NameHashes

class LocationInfoLoadTask constructor(
    private val request: Location2) : CompositeTask() {

    /**
     * Passed to ServerConfig.buildRequest for both the primary and the city URL; it must be set
     * before doInit to reach the primary URL.
     */
    private var requestKey: String? = null
    private var primaryTask: JsonDownloadTask? = null
    private var cityTask: JsonDownloadTask? = null
    /**
     * Copied, with userCanRetryAfterError, onto each JsonDownloadTask when it is created; later
     * changes miss downloads already added.
     */
    var manual: Boolean = false
    /**
     * When true, doInit goes straight to requestPrimaryTask without the cache or database lookup.
     */
    private var skipServer: Boolean = false
    private var expectOnDisk: Boolean = false
    private var location: LocationInfo? = null
    /**
     * City found in the cache or database; null makes onPrimaryLoaded download the city, and a
     * downloaded city node replaces it in onDownloadFinish.
     */
    private var cityLocation: LocationInfo? = null
    /**
     * The primary response's "l" object, stored only once its id normalizes; onPrimaryLoaded and
     * onDownloadFinish both require it.
     */
    private var locationNode: JsonObject? = null
    private var cityNode: JsonObject? = null
    private var primaryFinished: Boolean = false

    /** Where the device was when it asked for this place (geo requests), passed on with the info. */
    var altitude: Double = Double.NaN
    var accuracy: Float = Float.NaN
    var useCache: Boolean = true

    var latitude: Double = Double.NaN
    var longitude: Float = Float.NaN
    /**
     * A failed download is logged only while the network is connected and then returns without an
     * error finish. A success with null JSON is logged, and null or non-object JSON ends the task
     * with an error.
     */
    private val primaryFinishCallback: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            primaryFinished = true
            if (!task.isSuccess) {
                if (NetworkMonitor.isConnected()) {
                    val logger = Logger
                    logger.setString("lang", LocaleManager.toLanguageCode(LocaleManager.getLocaleName()))
                    logger.setString("url", task.url)
                    logger.setString("internalError", task.error?.getInternalMessage())
                    logger.logException(IllegalStateException("LocationInfoLoadTask, server access failed"))
                }
                return
            }
            val doesn: Boolean = task.json != null
            if (!doesn) {
                val logger = Logger
                logger.setBoolKey("task.isCancelled()", task.isCancelled)
                logger.setString("task.getUri()", task.url)
                logger.logException(IllegalStateException("task.getJson() is null, though task is success"))
            }
            val element = task.json
            if (element !is JsonObject) {
                errorFinish(RsError("error", LocaleManager.getString("Error"), "Not a json object"))
                return
            }
            handleServerJson(task, element.jsonObject)
        }
    }

    init {
        val thread = Clock.mainThread()
        thread.assertThread()
        name = "LocationInfoLoadTask"
        label = "Loading location details..."
    }

    /**
     * A null result from the database makes onPrimaryLoaded fetch the city from the server.
     */
    private fun onCityDbLoadFinish(event: TaskEvent) {
        val task = event.task as LocationDbLoadTask
        onPrimaryLoaded(task.getLoadedInfo())
    }

    /**
     * location and cityLocation are kept, so getLocationInfo and result stay readable after
     * finish.
     */
    override fun doAfterFinish() {
        primaryTask = null
        cityTask = null
        locationNode = null
        cityNode = null
    }

    /**
     * A database miss falls back to the server, or throws when expectOnDisk is set. A district hit
     * must carry cityInfo whose digest equals its eCityDigest, because checkNotNull(null) throws
     * IllegalStateException.
     */
    private fun onDbLoadFinish(event: TaskEvent) {
        val task = event.task as LocationDbLoadTask
        val info = task.getLoadedInfo()
        location = info
        if (info == null) {
            if (expectOnDisk) {
                Logger.setString("locationId", request.locationId)
                throw IllegalStateException("LocationInfo not found, but expected on disk")
            }
            requestPrimaryTask()
            return
        }
        if (info.requireServer().isDistrict) {
            val city = info.cityInfo ?: checkNotNull(null) { "Required value was null." }
            if (info.requireServer().eCityDigest != city.requireServer().digest) checkNotNull(null) { "Check failed." }
        }
    }

    override fun doInit() {
        val request = this.request
        val taskName = name
        p("LocationInfoLoadTask.doInit(), request=" + request + ", task.name=" + taskName)
        // A cache hit ends the lookup with no child task; a cached district without its cityInfo
        // throws.
        if (!request.hasCoordinates() && !skipServer) {
            val id = request.requireLocationId()
            val cachedInfo: LocationInfo? = LocationCache.findInfo(id)
            location = cachedInfo
            if (cachedInfo != null) {
                if (cachedInfo.requireServer().isDistrict && cachedInfo.cityInfo == null) checkNotNull(null) { "Required value was null." }
                return
            }
            val loader = LocationDbLoadTask(id)
            loader.setOnFinishCallbackFun { event -> onDbLoadFinish(event) }
            add(loader)
            return
        }
        requestPrimaryTask()
    }

    /**
     * Throws when the "l" object has no id that normalizes. A node without "city" skips city
     * resolution; otherwise the raw city id is tried in LocationCache, then in the database,
     * before any server request.
     */
    private fun handleServerJson(primaryTask: JsonDownloadTask, json: JsonObject?) {
        if (json == null) {
            val ise = IllegalStateException("json is null")
            throw ise
        }
        val node = JsonUtils.getObject(json, "l")
        val id = GeoIdUtils.normalizeIdOrNull(JsonUtils.getString(node, "id"))
        if (id == null) {
            Logger.setString("url", primaryTask.url)
            throw IllegalStateException(("\n    id is null\n    locationNode...\n    " + JsonUtils.encodeOrNull(node) + ", json...\n    " + json + "\n    ").trimIndent())
        }
        locationNode = node
        val cityId = JsonUtils.getString(node, "city")
        if (cityId == null) {
            requestCityOrFinish()
            return
        }
        val cachedInfo = LocationCache.findInfo(cityId)
        if (cachedInfo != null) {
            onPrimaryLoaded(cachedInfo)
            return
        }
        val loader = LocationDbLoadTask(cityId)
        loader.setOnFinishCallbackFun { event -> onCityDbLoadFinish(event) }
        add(loader)
    }

    /**
     * Acts only when both the server's landscapes and the old ones exist, and old ones exist only
     * for a location that was already cached. A server landscape not found by equality in the old
     * list is flagged isNew and added to the delta. A found one is added with hasUpdate true only
     * when its version grew, for example old 3 and new 4; equal versions reset hasUpdate to false.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, landscapes: Array<WeatherLocation.Landscape>?) {
        val newLandscapes = info.requireServer().landscapes
        if (newLandscapes != null) {
            if (landscapes == null) return
            val options = info.getDelta()
            val oldLandscapes = listOf(*landscapes)
            for (landscape in newLandscapes) {
                val index = oldLandscapes.indexOf(landscape)
                if (index == -1) {
                    landscape.isNew = true
                    options.landscapeItems.add(landscape)
                    p("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found " + landscape.shortId)
                } else {
                    val oldItem: WeatherLocation.Landscape = landscapes[index]
                    landscape.hasUpdate = false
                    if (oldItem.version < landscape.version) {
                        landscape.hasUpdate = true
                        options.landscapeItems.add(landscape)
                    }
                }
            }
        }
    }

    /**
     * Copies selected, pinned state and item from the original request, so the city URL carries
     * the same background, no_cache and citem parameters.
     */
    private fun requestCityTask(id: String) {
        val req = Location2(id)
        req.selected = request.selected
        req.setPinned(request.isPinned())
        if (request.item == null) Logger.logException(IllegalStateException("myRequest.clientItem missing"))
        req.item = request.item
        req.selected = request.selected
        val url = composeUrl(req, requestKey)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.addListener(cityFinishListener)
        this.add(task)
        cityTask = task
    }

    /**
     * A cancelled city download cancels this whole task, and a failed one just returns.
     * json.jsonObject throws when the JSON is not an object.
     */
    private val cityFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as JsonDownloadTask
            p("LocationInfoLoadTask.onCityTaskFinish(), success=" + task.isSuccess + ", json...\n" + task.json)
            if (task.isCancelled) {
                if (!isCancelled) cancel()
                return
            }
            if (!task.isSuccess) return
            val json = task.json
            val jo = if (json != null) json.jsonObject else null
            onCityLocationJson(jo)
        }
    }

    fun getRequestKey(): String? {
        return requestKey
    }

    fun getLocationInfo(): LocationInfo? {
        return location
    }

    val result: LocationInfo?
        get() = location

    fun getRequest(): Location2 {
        return request
    }

    private fun requestPrimaryTask() {
        val url = composeUrl(this.request, requestKey)
        val task = JsonDownloadTask(url)
        task.manual = this.manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = primaryFinishCallback
        add(task)
        primaryTask = task
    }

    /**
     * Both locationNode and its city id must already be set, or error() throws
     * IllegalStateException. A null city, or a digest that differs from e_city_digest, triggers a
     * city download. A matching digest, or a missing e_city_digest that is only logged, keeps the
     * known city.
     */
    private fun onPrimaryLoaded(info: LocationInfo?) {
        this.cityLocation = info
        val request = this.request
        val node = locationNode
        if (node == null) {
            error("Required value was null.")
        }
        val cityId: String? = JsonUtils.getString(node, "city")
        if (cityId == null) {
            error("Required value was null.")
        }
        if (info == null) {
            requestCityTask(cityId)
            return
        }
        val cityDigest = JsonUtils.getString(node, "e_city_digest")
        if (cityDigest != null) {
            val loaded = info.requireServer().digest
            if (loaded != cityDigest) {
                requestCityTask(cityId)
                return
            }
        } else {
            val logger = Logger
            logger.setString("request", request.toString())
            logger.logException(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
        }
        requestCityOrFinish()
    }

    /**
     * A pending location-manager task runs first as a child through SingleTaskRunner, and
     * onDownloadFinish runs from its finish callback; otherwise onDownloadFinish runs at once.
     */
    private fun requestCityOrFinish() {
        val pending = StoreConfig.locationManager.pendingTask
        if (pending != null) {
            val task = SingleTaskRunner(pending)
            task.setOnFinishCallbackFun { onDownloadFinish() }
            add(task)
            return
        }
        onDownloadFinish()
    }

    /**
     * Requires LocationCache not to be loading before writing to it. A missing locationNode throws
     * with diagnostics, and an id that does not normalize is logged and the step is skipped,
     * leaving location unset.
     */
    private fun onDownloadFinish() {
        check(!LocationCache.isLoading())
        val request = this.request
        p("LocationInfoLoadTask.onDownloadFinish(), request=" + request)
        val node = locationNode
        if (node == null) {
            val req = request
            val n = primaryFinished
            val task = primaryTask
            val success = task?.isSuccess ?: "null"
            val s = "primaryLocationNode is null, request=" + req + ", onPrimaryTaskFinishCalled=" + n + ", primaryTask.isSuccess()=" + success
            val ise = IllegalStateException(s)
            throw ise
        }
        val locationId = JsonUtils.getString(node, "id")
        val nodeId = GeoIdUtils.normalizeIdOrNull(locationId)
        if (nodeId == null) {
            val logger = Logger
            logger.setString("request", request.toString())
            logger.setString("node", JsonUtils.encodeOrNull(locationNode))
            logger.logException(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
            return
        }
        var cityInfo = this.cityLocation
        val m = cityNode
        // An existing cached city is updated in place and marked loadAll; otherwise a new
        // LocationInfo is built and cached.
        if (m != null) {
            val cityId = GeoIdUtils.normalizeIdOrNull(JsonUtils.getString(m, "id"))
            cityInfo = LocationCache.findInfo(cityId)
            if (cityInfo != null) {
                cityInfo.requireServer().readJson(m)
                cityInfo.getDelta().loadAll = true
            } else {
                val item = WeatherLocation(m)
                cityInfo = LocationInfo(item)
                LocationCache.addInfo(cityInfo)
            }
        }
        var info = LocationCache.findInfo(nodeId)
        var landscapes: Array<WeatherLocation.Landscape>?
        if (info != null) {
            val item = info.requireServer()
            landscapes = item.landscapes
            item.readJson(node)
        } else {
            landscapes = null
            val item = WeatherLocation(node)
            info = LocationInfo(item)
            val loading = LocationCache.isLoading()
            if (loading) throw IllegalStateException("LocationInfoCache is loading before an attempt to put() info")
            LocationCache.addInfo(info)
        }
        if (info.requireServer().isDistrict) {
            if (cityInfo == null) throw IllegalStateException("district with no cityInfo")
        }
        location = info
        info.cityInfo = cityInfo
        // The district's forecast moves to its city when the city has none, leaving the district's
        // set to null.
        if (cityInfo != null) {
            val wxForecast = info.wxForecast
            if (wxForecast != null && cityInfo.wxForecast == null) {
                cityInfo.wxForecast = wxForecast
                info.wxForecast = null
            }
        }
        checkLandscapeUpdates(info, landscapes)
        info.apply()
        LocationCache.notifyChanged()
    }

    fun setRequestKey(key: String?) {
        requestKey = key
    }

    fun setSkipServer(skip: Boolean) {
        skipServer = skip
    }

    private fun onCityLocationJson(json: JsonObject?) {
        cityNode = JsonUtils.getObject(json, "l")
        if (json == null) {
            val obj = cityTask
            val s =
                ("\n     locationNode is null, myCityTask.url=" + obj?.url + ", json...\n     " + json + "\n     ").trimIndent()
            throw IllegalStateException(s.toString())
        }
        requestCityOrFinish()
    }

    companion object {

        /**
         * An id, URI-encoded, takes precedence over coordinates; with neither, only a severe
         * message is logged. selected adds &background, a pinned request adds a freshly generated
         * no_cache value, a non-null item adds citem, and servers below version 2 also get
         * detail=full.
         */
        private fun composeUrl(request: Location2, key: String?): String {
            val config = ServerConfig
            val builder = config.buildRequest(key)
            if (ServerConfig.version < 2) builder.append("&detail=full")
            val id = request.locationId
            if (id != null) {
                val encodedId = UriUtils.encodeUriComponent(id)
                builder.append("&id=")
                builder.append(encodedId)
            } else if (request.hasCoordinates()) {
                builder.append("&lat=")
                val formatter = LocationManager
                builder.append(formatter.formatLatitude(request.latitude.toDouble()))
                builder.append("&lon=")
                builder.append(formatter.formatLongitude(request.longitude.toDouble()))
            } else {
                severe("poor ServerLocationInfoRequest")
            }
            if (request.selected) builder.append("&background")
            if (request.isPinned()) {
                val noCache = NameHashes.generate()
                builder.append("&no_cache=").append(noCache)
            }
            val item = request.item
            if (item != null) builder.append("&citem=" + item)
            // Output and format parameters come after all others, followed by
            // ServerConfig.cidParam.
            val url = builder.append("&output=json&format=2").append(config.cidParam).toString()
            return url
        }
    }
}
