package weather2

import app.json.JsonDiskLoadTask
import app.weather2.AppSettings
import app.weather2.WeatherRequest
import runtime.Clock
import app.model.StoreConfig
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent

class WeatherCacheLoadTask(private val request:WeatherRequest) : Task2() {
    /**
     * Null until a result is found; read it after the finish signal, not right after start.
     */
    var record: WeatherRecord? = null
        private set

    @JvmName("getRecordFn")
    fun getRecord(): WeatherRecord? = record
    /**
     * Only doStart reads this flag, so changing it after the task has started has no effect.
     */
    private var geoLookupEnabled = false

    init {
        threadController =  Clock.mainThread()

        name = "WeatherLoadFromCacheTask, request=${request.requestId}"
        label = "Updating weather"
    }

    // call setGeoLookupEnabled(true) before starting the task
    // if you want geo-lookup
    fun setGeoLookupEnabled(value:Boolean) {
        geoLookupEnabled = value
    }

    override fun doStart() {
        val locationManager = StoreConfig.locationManager()
        // location is geo-location only for WeatherRequest.isHome == true
        val isGeoLocation = request.isHome && locationManager.hasGeoLocationValue()

        print("WeatherCacheRecordLoadTask.doStart(), doStart(), request=$request, isGeoLocation=$isGeoLocation")
        // The geo path needs both the flag and a geo-location value; otherwise the task goes
        // straight to the cache.
        if (geoLookupEnabled && isGeoLocation) {
            print("WeatherCacheRecordLoadTask.doStart(), before findGeoTransientWeatherRecord()")
            AppSettings.requestBestWeather(request.requestId) { geoRecord->
                onGeoRecord( geoRecord)
            }
        } else {
            loadCacheRecord()
        }
    }

    private fun onGeoRecord( geoRecord:WeatherRecord?) {
        // A cancelled task drops the geo result and does not go on to the cache.
        if (isCancelled) {
            return
        }
        if (geoRecord != null) {
            record = geoRecord
            done()
        } else {
            // no geo cache record was found
            // continue with file caches
            loadCacheRecord()
            return
        }
    }

    private fun loadCacheRecord() {
        val weatherCache = AppSettings.getWeatherStore()
        // A record already in the weather store ends the task at once, inside doStart, with no
        // file access.
        val cacheRecord = weatherCache.getRecord2(request,false)

        if (cacheRecord != null) {
            record = cacheRecord
            print("WeatherCacheRecordLoadTask.loadCacheRecord(), done() because have record, request=$request")
            done()
            return
        }

        // file system load
        val fileName = WeatherCache.cacheFileName(request.resolvedId, request.requestId, request.orBuildKey)
        val path = "cache://weather/$fileName"

        // extraRecords maps a cache path to the load task currently reading it, so the same file
        // is never read twice at once.
        val alreadyTask = weatherCache.extraRecords.get(path)
        print("WeatherCacheRecordLoadTask. Before JsonDiskLoadTask, path=$path, havePending=${alreadyTask!=null}")
        if (alreadyTask != null) {
            // Entries are removed when their load finishes, so a task found here is expected to
            // still be running.
            check(alreadyTask.isRunning)
            // This task gets no data from the pending load; it waits for it and then reads the
            // stored record.
            alreadyTask.onFinishSignal.add { ev ->
                onPendingTaskFinished(alreadyTask,weatherCache,ev as TaskEvent)
            }
        } else {
            val loadTask = JsonDiskLoadTask(path)
            loadTask.setAutoCleanup(true)
            // Registered before start so that later requests for the same path attach to this load
            // instead of starting another.
            weatherCache.extraRecords[path] = loadTask
            loadTask.onFinishSignal.add { ev ->
                onLoadTaskFinished(weatherCache, path, loadTask, ev as TaskEvent)
            }
            // Started only after the finish handler is attached.
            loadTask.start()
        }
    }

    private fun onPendingTaskFinished(pending:JsonDiskLoadTask,weatherCache:WeatherCache,event: TaskEvent) {
        print("WeatherCacheRecordLoadTask pending task onFinish(), request=$request, success=${pending.isSuccess}")
        // we don't get anything from the pending job
        this@WeatherCacheLoadTask.record = checkNotNull(weatherCache.getRecord2(this.request, false))
        completeIfActive()
    }

    private fun onLoadTaskFinished(weatherCache: WeatherCache, key:String, loadTask: JsonDiskLoadTask, event: TaskEvent) {
        // cleanup
        weatherCache.extraRecords.remove(key)

        print("WeatherCacheRecordLoadTask.loadTask.onFinish(), request=$request, success=${loadTask.isSuccess}")
        val json = loadTask.loadedJson
        val newRecord = createRecord(this@WeatherCacheLoadTask.request)
        // if there is a json record data, read it
        if (json != null) {
            newRecord.readFrom(json)
        } else {
            print("WeatherCacheRecordLoadTask, json is null, request=$request, empty record added")
        }
        // The record is stored even if this task was cancelled; cancellation only skips done().
        weatherCache.storeRecord(newRecord)

        this@WeatherCacheLoadTask.record = newRecord
        completeIfActive()
    }

    private fun completeIfActive() {
        if (isCancelled) {
            return
        }
        done()
    }

    companion object {
        fun createRecord(request: WeatherRequest): WeatherRecord {
            val locationId = request.resolvedId
            val requestId = request.requestId
            val providerId = request.orBuildKey
            // For example, "current" gives a CurrentWeather, "forecast" or "nowcasting" gives a
            // ForecastWeather, and any other id throws.
            return when (requestId) {
                "current" -> {
                    CurrentWeather(locationId, requestId, providerId)
                }
                "forecast", "nowcasting" -> {
                    ForecastWeather(locationId, requestId, providerId)
                }
                else -> {
                    throw IllegalArgumentException("Unknown request id ${request.requestId}")
                }
            }
        }
    }
}
