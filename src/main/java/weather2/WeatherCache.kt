/*
 * Keeps weather records in memory, keyed by location, request type and provider or client key, and
 * writes changed ones to disk under cachePath. Finished downloads enter through
 * onWeatherTaskFinished, which builds or updates a record, stores it, updates the location's
 * provider and station, and emits a WeatherChangeEvent. Records flagged isLoaded count as dirty:
 * the validate job purges old records, then starts a SaveTask holding the dirty records, and
 * clears their flags. Only one SaveTask runs at a time; a save or clearMemory asked for during a
 * run is deferred until saveListener sees it finish. Most entry points assert the main thread.
 */
package weather2

import app.json.JsonDiskLoadTask
import runtime.Clock
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.location2.GeoIdUtils
import app.location2.LocationCache
import app.location2.WeatherStation
import app.analytics.Logger
import rs.core.analyticsAssert
import rs.core.d
import rs.core.p
import rs.core.severe
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.file.DirectoryPath
import rs.core.file.FileWriteTask
import rs.core.file.FileTaskFactory
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadBoundJob
import app.time.TimeUtils
import app.weather2.AppSettings
import app.weather2.WeatherDownloadTask
import app.weather2.WeatherRequest

class WeatherCache(weatherCachePath: String) {

    /** Time of the last purge of outdated records */
    private var lastPurgeTime = 0L
    /**
     * Root directory for saved record files and user_weather.json.
     */
    val cachePath = weatherCachePath


    /**
     * Emits a WeatherChangeEvent after each stored, updated or failed record.
     */
    var weatherChangeSignal = FunctionSignal()
        private set

    fun getChangeSignal(): FunctionSignal = weatherChangeSignal


    /**
     * Emits a start TaskEvent, with the SaveTask as target, just before each SaveTask begins its
     * work.
     */
    @JvmField
    var taskStartSignal = FunctionSignal()


    /** Map not thread safe, but it does not matter because all calls are done
     * in UI thread.  */
    private val recordsByKey: MutableMap<String?, WeatherRecord?> = LinkedHashMap<String?, WeatherRecord?>()
    /**
     * Holds JsonDiskLoadTask values by string key; nothing in this class reads or writes it.
     */
    val extraRecords: MutableMap<String, JsonDiskLoadTask> = LinkedHashMap<String, JsonDiskLoadTask>()
    /**
     * Runs onValidate on the main thread; resume() is called after each change that should be
     * saved.
     */
    private val validateTask: ThreadBoundJob = ThreadBoundJob(::onValidate, "WeatherCache.validate", Clock.mainThread())
    /**
     * Non-null exactly while a SaveTask is running; startSave and clearMemory check it to defer
     * their work.
     */
    private var saveTask: Task2? = null
    /**
     * Set when startSave is called during a running save, so the listener starts one more save
     * afterwards.
     */
    private var saveRequested = false
    /**
     * Set when clearMemory is called during a save; the listener then clears the records once
     * saving ends.
     */
    private var clearPending = false
    private val saveListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {

        override fun onEvent(value: TaskEvent) {

            // Detaches from the task that just finished so that task never calls back again.
            saveTask?.onFinishSignal?.unsubscribe(this) // unsubscribe from eventSource.

            if (saveRequested) {
                saveRequested = false
                p("restarting save task ...")
                // Runs a new SaveTask with the records made dirty while the previous save ran, and
                // keeps this listener on it so the chain continues until no request is left.
                val saveTask: Task2 = SaveTask(collectDirtyRecords())
                saveTask.name = "myRunningSaveTask"
                saveTask.onFinishSignal.addListenerNow(this)
                this@WeatherCache.saveTask = saveTask
                this@WeatherCache.saveTask?.start()
            } else {
                // Clearing saveTask first lets clearMemory below run its clear instead of
                // deferring again.
                this@WeatherCache.saveTask = null
                if (clearPending) {
                    clearMemory()
                }
            }
        }
    }


    /**
     * @param record  A weather record to be put into the memory cache.
     */
    fun storeRecord(record: WeatherRecord) {
        // Stores a record under the key made from its own location, request and provider ids,
        // replacing any earlier one. Only a record with weather is marked dirty for the next save;
        // either way a change event is emitted.
        Clock.mainThread().assertThread()

        val key = buildKey(record.locationId, record.requestId, record.providerId)

        p("WeatherCache.putRecord(), key=" + key)
        this.recordsByKey[key] = record

        val event = WeatherChangeEvent(record.locationId, record.requestId, record.providerId)

        if (record.hasWeather) {
            record.isLoaded = true
        }

        // Notify weather change
        weatherChangeSignal.emit(event)
    }


    /**
     * Returns every record flagged isLoaded and clears the flag, so each change is handed to only
     * one SaveTask. The map keeps its insertion order, so the list follows it too.
     */
    private fun collectDirtyRecords(): MutableList<WeatherRecord> {
        val list: MutableList<WeatherRecord> = ArrayList<WeatherRecord>(recordsByKey.size)
        val iterator: MutableIterator<String?> = recordsByKey.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val record = recordsByKey[key] as WeatherRecord
            if (record.isLoaded) {
                list.add(recordsByKey[key] as WeatherRecord)
                record.isLoaded = false
            }
        }
        return list
    }


    private fun logDebug(str: String) {
        d("WeatherCache", str)
    }


    /**
     * Purge runs first so that records removed as outdated are not written by the following save.
     */
    private fun onValidate() {
        purgeOldRecords()
        startSave()
    }


    /** Removes outdated records, at most once per purge interval. */
    private fun purgeOldRecords() {
        Clock.mainThread().assertThread()
        // lastPurgeTime starts at 0, so the first call always purges; after that at most one purge
        // per 24 hours.
        if (Clock.currentTimeMillis() - lastPurgeTime < PURGE_INTERVAL_MS) {
            return
        }

        val iterator = recordsByKey.entries.iterator()
        var purgedCount = 0
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val record = recordsByKey[entry.key] as WeatherRecord
            // Forecast records are kept five days, all other request types one day: a forecast 3
            // days old stays, a current record 25 hours old is removed.
            val maxAge = if (record.requestId == "forecast") OLD_FORECAST_AGE_RECORD else OLD_WEATHER_AGE_RECORD
            if (Clock.currentTimeMillis() - record.timestampMillis < maxAge) {
                continue
            }
            // Removing through the iterator is what allows deleting entries while walking the map.
            iterator.remove()
            purgedCount++
        }
        lastPurgeTime = Clock.currentTimeMillis()
        if (purgedCount != 0) {
            p("WeatherCache", "purgeRecords: purged " + purgedCount + ". Record count " + recordsByKey.size)
        }
    }


    private fun onDownloadError(task: WeatherDownloadTask) {
        val request: WeatherRequest = task.request
        val error = task.error
        val downloadTime = TimeUtils.getCurrentTime()

        // create is true, so a record exists to hold the error even if none was cached for this
        // request.
        var record = getRecord2(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadTimeMillis(downloadTime)
            record.stationId = request.stationId // Null ok
            // Marks the record dirty so the error is saved by the validate run resumed just below.
            record.isLoaded = true
        }

        validateTask.resume()

        // The event's key is the request's clientParam, which may be null, unlike the success
        // path, which uses orBuildKey.
        val event = WeatherChangeEvent(request.resolvedId, request.requestId, request.clientParam)
        p("WeatherCache.onWeatherDownloadError(), request=" + request + ", onWeatherChange.dispatch()")

        weatherChangeSignal.emit(event)
    }


    /** Handles a weather download that finished with no errors */
    private fun onDownloadSuccess(task: WeatherDownloadTask) {
        p("WeatherCache.onWeatherDownloadSuccess(), request=" + task.request)

        val request: WeatherRequest = task.request // Not null

        // A response with no JSON object root ends the handler with an exception before the cache
        // is touched.
        val rootObj: JsonObject? = task.jsonElement?.jsonObject

        // Hard parsing error
        if (rootObj == null) throw IllegalStateException("Required value was null.")

        val requestType = request.requestId
        val abstractId = request.abstractId
        val weatherObj = rootObj["weather"]?.jsonObject

        val resolvedId = GeoIdUtils.normalizeId(request.resolvedId)
        val provider = JsonUtils.getObject(weatherObj, "provider")
        val serverProviderId = JsonUtils.getString(provider, "id")
        // A response without provider.id is logged with the request as a custom key and then
        // rejected.
        if (serverProviderId == null) {
            val logger = Logger
            logger.setCustomKey("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }

        // This key becomes the provider part of every record built below and of the change event.
        val requestKey = request.orBuildKey


        // For this client parameter the server must answer with the same provider id; a mismatch
        // is only logged and processing continues.
        if (request.clientParam == "rallelix-nowcasting") {

            // When using rallelix-nowcasting, we should get 'rallelix-nowcasting' server provider id
            if (request.clientParam != serverProviderId) {
                val logger = Logger
                logger.setCustomKey("serverProviderId", serverProviderId)
                logger.setCustomKey("url", task.url)
                logger.logException(IllegalStateException("requested rallelix-nowcasting mismatch"))
            }
        }

        // Start building a record from the response
        if (requestType == "current") {
            // A current response may also carry a nowcasting block, which is cached as a second
            // record under a request with the same abstract id and type "nowcasting".
            val currentRecord = CurrentWeather(resolvedId, requestType, requestKey)
            currentRecord.setAlertReport(JsonUtils.getObject(rootObj, "alertReport"))
            currentRecord.loadWeather(weatherObj)
            updateCache(request, rootObj, currentRecord)

            // Save possible nowcasting record
            val nowcastObj = JsonUtils.getObject(rootObj, "nowcasting")
            if (nowcastObj != null) {
                val nowcastRequest = WeatherRequest(abstractId, "nowcasting", request.clientParam)
                val nowcastRecord = ForecastWeather(resolvedId, "nowcasting", requestKey)
                nowcastRecord.parseWeatherWithIntervals(weatherObj, nowcastObj)
                updateCache(nowcastRequest, rootObj, nowcastRecord)
            }
        } else if (requestType == "forecast") {
            val forecastRecord = ForecastWeather(resolvedId, requestType, requestKey)
            forecastRecord.parseWeather(weatherObj)
            forecastRecord.setUrl(task.url)

            val updateTime = forecastRecord.updateTimeMillis
            val downloadTime = TimeUtils.getCurrentTime()
            // 2 days is 172,800,000 ms; an older update time only triggers an analytics report,
            // and the record is still cached.
            if (downloadTime - updateTime > 2 * 24 * 3600000) {
                analyticsAssert(
                    "ForecastWeatherRecord update time is older than 2 days, updateTime="
                            + updateTime + ", gmt=" + downloadTime
                )
            }

            updateCache(request, rootObj, forecastRecord)
        } else {
            // Only "current" and "forecast" responses are accepted here.
            throw IllegalArgumentException("Unknown request type " + requestType)
        }


        // Runs after the record is cached, so location updates see the new data.
        updateLocationInfo(task)

        validateTask.resume()


        // Notify weather change
        val event2 = WeatherChangeEvent(resolvedId, requestType, requestKey)
        weatherChangeSignal.emit(event2)
    }


    /** Starts saving all dirty records.  */
    private fun startSave() {
        p("WeatherCache", "WeatherCache.save()")
        Clock.mainThread().assertThread()

        if (saveTask != null) {
            logDebug("save: Attempt to save while saving")
            saveRequested = true
            return
        }

        val saveTask: Task2 = SaveTask(this.collectDirtyRecords())
        saveTask.setName("myRunningSaveTask")
        saveTask.onFinishSignal.addListenerNow(this.saveListener)
        this.saveTask = saveTask
        saveTask.start()
    }


    /**
     * Stamps a parsed record with download times and expiry from the response's httpHeaders, marks
     * it dirty and stores it without notifying; onDownloadSuccess resumes validation and emits the
     * event itself. With no httpHeaders the record is not stored at all.
     */
    private fun updateCache(request: WeatherRequest, rootObj: JsonObject, record: WeatherRecord) {
        p("WeatherCache.updateCache(), request=" + request)

        val requestTime = TimeUtils.getCurrentTime()

        // Extract http headers
        val httpHeaders = rootObj["httpHeaders"]?.jsonObject
        if (httpHeaders == null) {
            severe("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }

        // Get max age in seconds
        val expireAgeSec: Int
        // Stays -1 when maxAge is missing or not a number, so the record gets an expiry of -1
        // seconds.
        var expireAgeSec2 = -1;
        val maxAgeElem = httpHeaders["maxAge"]
        val strElem = maxAgeElem?.jsonPrimitive
        val maxAgeStr = strElem?.content
        if (maxAgeElem == null || strElem == null || maxAgeStr == null) {
            Logger.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        } else {
            try {
                expireAgeSec2 = maxAgeStr.toInt()
            } catch (e2: NumberFormatException) {
                Logger.logException(
                    IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error")
                )
            }
        }

        expireAgeSec = expireAgeSec2
        // Expiry is capped at one day: a maxAge of "90000" is reported and stored as 86400
        // seconds.
        if (expireAgeSec > 60 * 60 * 24) {
            analyticsAssert("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + expireAgeSec)
            expireAgeSec2 = 60 * 60 * 24
        }

        record.error = null
        record.setSuccessfulDownloadMillis(requestTime)
        record.setDownloadTimeMillis(requestTime)
        // The stored expiry comes from the capped value, not from expireAgeSec, which keeps the
        // uncapped number for the check above.
        record.expireAgeSec = expireAgeSec2.toLong()
        record.stationId = request.stationId // Null ok
        record.isLoaded = true

        putRecord(request, record, false, false)
    }


    /**
     * Records on the cached location which provider key served this request and, for current
     * weather, which station. It re-reads the response root from the task, as onDownloadSuccess
     * does.
     */
    private fun updateLocationInfo(task: WeatherDownloadTask) {

        val request: WeatherRequest = task.request // Not null
        val rootObj: JsonObject? = task.jsonElement?.jsonObject

        if (rootObj == null) throw IllegalStateException("Required value was null.")
        val requestType: String = request.requestId
        val requestKey: String? = request.orBuildKey


        // Extract weather from response
        val weatherObj: JsonObject? = rootObj["weather"]?.jsonObject

        var station: WeatherStation? = null
        if (requestType == "current") {
            val stationObj = JsonUtils.getObject(weatherObj, "station")
            station = WeatherStation.fromJson(stationObj)
        }


        // Update weather provider on the location
        val info = LocationCache.findInfo(request.resolvedId)

        if (info == null) {
            analyticsAssert("WeatherManager.updateLocationInfo(), info missing, id=" + request.resolvedId)
        } else {

            // Update location info with used weather provider and station
            val location = info.requireServer()

            if (requestType == "current") {
                // The provider is only recorded for requests without a client parameter, so
                // client-specific requests never change the location's default provider.
                if (request.clientParam == null) {
                    location.setProviderId("current", requestKey) // Used weather provider on this location.
                }
                // The station is taken from the response only when the request did not pin a
                // station; a null station is stored as is.
                if (request.stationId == null) location.setStation(station) // Null allowed
            } else if (requestType == "forecast") {
                if (request.clientParam == null) {
                    location.setProviderId("forecast", requestKey)
                }
            }


            // Apply and save the location
            if (location.isDirty) {
                location.apply()
                info.getDelta().server = true
                info.apply()
            }
        }
    }


    /**
     * Entry point for every finished download; the task's error decides which handler builds the
     * record.
     */
    fun onWeatherTaskFinished(task: WeatherDownloadTask) {
        Clock.mainThread().assertThread()

        if (task.error != null) {
            onDownloadError(task)
        } else {
            onDownloadSuccess(task)
        }
    }


    /**
     * Drops all records, but if a save is running it only sets clearPending, and saveListener
     * calls this again after the save ends. The validate job is scheduled either way.
     */
    fun clearMemory() {
        validateTask.schedule()

        if (saveTask != null) {
            this.clearPending = true
            return
        }

        p("WeatherCache.clearMemory()")
        clearPending = false
        recordsByKey.clear()
    }


    fun getRecord(request: WeatherRequest, create: Boolean): WeatherRecord? = getRecord2(request, create)

    /**
     * Looks up the record for a request, keyed with request.orBuildKey. When the key is absent and
     * create is true, a fresh record from WeatherCacheLoadTask.createRecord is stored and
     * returned; otherwise the result may be null.
     */
    fun getRecord2(request: WeatherRequest, create: Boolean): WeatherRecord? {
        val requestKey = request.orBuildKey


        Clock.mainThread().assertThread()
        val key: String? = buildKey(request.resolvedId, request.requestId, requestKey)
        p("getRecord(), request=" + request + ", key=" + key);

        if (recordsByKey.containsKey(key)) return recordsByKey[key]

        var record: WeatherRecord? = recordsByKey[key]
        if (record == null && create) {
            record = WeatherCacheLoadTask.createRecord(request)
            recordsByKey[key] = record
        }

        return record
    }


    /**
     * Stores a record under the request's location and type; doMakeValid marks it dirty and
     * resumes validation, doNotify emits a change event with the same key parts.
     */
    fun putRecord(
        request: WeatherRequest, record: WeatherRecord,
        doMakeValid: Boolean, doNotify: Boolean,
    ): WeatherRecord {
        Clock.mainThread().assertThread()


        // The key's third part is the client parameter when set, otherwise the record's provider
        // id.
        val requestKey = if (request.clientParam != null) request.clientParam else record.providerId
        val key: String? = buildKey(request.resolvedId, request.requestId, requestKey)

        p(
            "WeatherCache.putRecord(), invalidate=" + doMakeValid + ", notifyChange=" + doNotify + "\n" +
                    " key=" + key)

        recordsByKey[key] = record

        if (doMakeValid) {
            record.isLoaded = true
            validateTask.resume()
        }

        if (doNotify) {
            val event: WeatherChangeEvent = WeatherChangeEvent(request.resolvedId, request.requestId, requestKey)
            weatherChangeSignal.emit(event)
        }

        return record
    }


    /**
     * Asks for a purge and save pass through the validate job.
     */
    fun scheduleValidate() {
        validateTask.resume()
    }


    /**
     * Carries the location, request type and optional key of a changed record, with event type
     * "change".
     */
    class WeatherChangeEvent(resolvedId: String, requestId: String, requestKey: String?) : Event("change") {

        val resolvedId = resolvedId
        val requestId= requestId
        private val requestKey = requestKey

    }


    // -----------------------------------------------------------------------------
    // <editor-fold desc="SaveTask">

    internal inner class SaveTask(records: List<WeatherRecord>) : CompositeTask() {

        /**
         * Builds one file write per record that has weather or an error, then one for
         * user_weather.json when the location source is dirty; CompositeTask runs the added tasks.
         */
        init {
            val t = this

            run {
                val size = records.size
                var i = 0
                while (i < size) {
                    val record = records[i]

                    // Save each record that has weather or an error
                    if (!record.hasWeather && record.error == null) {
                        i++
                        continue
                    }


                    // Creates the cache directory before any record file inside it is written.
                    DirectoryPath(cachePath).let { cache -> cache.mkdirs() }
                    // File path is cachePath plus the record's cache file name, e.g.
                    // "S_forecast_p.json".
                    val dir2 = DirectoryPath(cachePath + "/" + CacheKeys.keyOfRecord(record))


                    val json: String = JsonUtils.encodeToString(record.toJson())
                    val filePath = dir2.path

                    val saveTask = FileTaskFactory.instance.createSaveTask(filePath, json)

                    p("WeatherCache.SaveTask, before saveTask.start(), filePath=" + filePath)

                    // A failed write is only logged; the record's dirty flag was already cleared
                    // by collectDirtyRecords.
                    saveTask.onFinishCallback = object : Task2.FinishCallback {
                        override fun onFinish(event: TaskEvent) {
                            val error = saveTask.error
                            if (error != null) {
                                severe("WeatherCache.SaveTask, error...\n" + error)
                            }

                            p(
                                "WeatherCache.SaveTask, saved filePath=" + dir2.path + ", isSuccess=" + saveTask.isSuccess
                            )
                        }
                    }
                    t.add(saveTask)

                    i++
                }
            }


            // Save the user weather
            val userWeather = AppSettings.locationSource
            // The dirty flag is cleared when the write is added, before the file is written.
            if (userWeather.isDirty()) {
                userWeather.setDirty(false)
                val filePath2 = cachePath + "/user_weather.json"
                val json2: String = JsonUtils.encodeToString(userWeather.toJson())

                val saveTask2: FileWriteTask = FileTaskFactory.instance.createSaveTask(filePath2, json2)
                t.add(saveTask2)
            }
        }


        // Signal a start of running for external workers
        override fun doStart() {
            // Announces the start before the base class starts the child writes, so listeners see
            // it first.
            val event: TaskEvent = TaskEvent(TaskEvent.startType)
            event.target = this
            this@WeatherCache.taskStartSignal.emit(event)

            super.doStart() // let base do it's thing
        }
    }

    // </editor-fold>
    // -----------------------------------------------------------------------------


    companion object CacheKeys {
        /** One day  */
        private const val OLD_WEATHER_AGE_RECORD = 1000L * 60 * 60 * 24

        /** 5 days  */
        private const val OLD_FORECAST_AGE_RECORD = OLD_WEATHER_AGE_RECORD * 5

        /** Purge interval, one day  */
        private const val PURGE_INTERVAL_MS = 1000L * 60 * 60 * 24

        /**
         * Joins the stripped location id, request type and optional key with underscores: stripped
         * id S, "forecast" and "p" give "S_forecast_p"; a null key gives "S_forecast".
         */
        private fun buildKey(resolvedId: String, requestId: String, requestKey: String?): String {
            var key = GeoIdUtils.requireStrippedId(resolvedId) + "_" + requestId

            // Request key have optional importance. It could be null.
            if (requestKey != null) key += "_" + requestKey

            return key
        }


        /**
         * Appends ".json" to the record key, and throws when the key starts with "gn:".
         */
        fun cacheFileName(resolvedId: String, requestId: String, requestKey: String?): String {
            val key: String = buildKey(resolvedId, requestId, requestKey)
            if (key.startsWith("gn:")) throw IllegalStateException("Check failed.")
            return "$key.json"
        }


        /**
         * Builds the file name from the record's own location, request and provider ids, the same
         * parts storeRecord uses for its map key.
         */
        private fun keyOfRecord(r: WeatherRecord): String {
            return cacheFileName(r.locationId, r.requestId, r.providerId)
        }
    }
}
