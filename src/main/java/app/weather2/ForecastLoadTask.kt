/*
 * Loads the forecast for one WeatherRequest on the main thread. On start it either waits on a
 * matching load already found through AppSettings, or registers itself, reads the cached record
 * and downloads only when that record can't serve the request. The pending task, the download and
 * the optional timeout timer all report back through listeners, which end this task with done or
 * errorFinish. doFinish detaches every listener, cancels an unfinished download and stops the
 * timer. It reports to AppSettings only when this task did its own load.
 */
package app.weather2

import runtime.Clock
import app.analytics.Logger
import app.locale.LocaleManager
import app.net.NetworkMonitor
import app.time.DelayTimer
import app.time.TimeUtils
import rs.core.print
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord

class ForecastLoadTask(val request: WeatherRequest): Task2() {
    /**
     * Passed both to AppSettings.findLoadingTask, when matching a running load, and to the cache
     * load task.
     */
    var forceDownload = false

    /** The flag the cache load reads as its geo lookup (see loadCacheRecord). */
    fun setGeoLookupEnabled(value: Boolean) {
        forceDownload = value
    }

    /**
     * Lazy, so the timer takes timeoutMs as it stands at the first restartTimeout; later changes
     * to timeoutMs don't reach it. doFinish also touches it, so it gets created even when no
     * timeout was ever started.
     */
    private val timeoutTask by lazy { createTimeoutTask(this) }

    /**
     * Non-null while this task is waiting on another load; it also marks that this task never
     * registered itself with AppSettings.
     */
    private var pendingTask: ForecastLoadTask? = null
    var downloadTask: WeatherDownloadTask? = null
        private set

    /** The server's answer, when this load downloaded one (none when the cache served it). */
    val response: WeatherDownloadTask?
        get() = downloadTask

    /**
     * Set only after this task's own download succeeds; stays false when the cache or a pending
     * task served the request.
     */
    var weatherUpdated = false

    private var cacheRecord: WeatherRecord? = null

    /**
     * 0 means no timeout: both waiting and downloading skip restartTimeout, which would throw on
     * 0.
     */
    var timeoutMs: Long = 0L
        set(value) {
            log("setTimeoutMs(${value})")
            field = value
        }

    init {
        threadController = Clock.getMainThreadController()
        setName("WeatherLoadTask, request=${request.requestId}")
        label = LocaleManager.getString("Updating weather")
        if (request.clientItem == null) {
            Logger.setStringKey("request", "$request")
            Logger.recordException(IllegalStateException("clientItem missing"))
        }
    }

    private val pendingProgressListener = ObjectEventListener<Any?> {
        val e = it as TaskEvent
        progress(e.baseCount, e.maxCount)
    }
    /**
     * Mirrors the other load's outcome: its cancellation cancels this task, its error becomes this
     * task's error, and anything else ends in done.
     */
    private val pendingFinishListener = ObjectEventListener<Any?> {
        val e = it as TaskEvent
        val task1 = checkNotNull(pendingTask)
        if (task1.isCancelled()) {
            if (isRunning()) cancel()
            return@ObjectEventListener
        }

        val error = task1.error
        if (error != null) {
            errorFinish(error)
            return@ObjectEventListener
        }

        done()
    }

    /**
     * Attaches to an existing load unless this request is fresh and that load's request isn't. For
     * example, a fresh request meeting a non-fresh pending load cancels it and returns false, so
     * doStart does its own load.
     */
    private fun startPendingTask(): Boolean {
        val pendingTask_ = AppSettings.findLoadingTask(
            abstractId = request.abstractId,
            requestId = request.requestId,
            request = request.clientParam,
            forceDownload = forceDownload)

        if (pendingTask_ == null) return false

        log("doStart: found a pending task ${pendingTask_}")
        if (!request.isFresh || pendingTask_.request.isFresh) {
            if (timeoutMs != 0L) restartTimeout()

            pendingTask = pendingTask_
            pendingTask_.onProgressSignal.add(pendingProgressListener)
            pendingTask_.onFinishSignal.add(pendingFinishListener)

            log("doStart: waiting for pending task to finish")
            return true
        }

        pendingTask_.cancel()
        log("doStart: cancelling a pending task")
        return false
    }

    private fun downloadWeather2() {
        print("WeatherLoadTask.downloadWeather(), request=${request}")

        if (timeoutMs != 0L) restartTimeout()

        val task1 = WeatherDownloadTask(request)
        task1.setName("WeatherDownloadTask from WeatherLoadTask, requestId=${request.requestId}")
        task1.onProgressSignal.add(downloadProgressListener)
        task1.onFinishSignal.add(downloadFinishListener)

        downloadTask = task1
        task1.start()
    }

    private val downloadProgressListener = ObjectEventListener<Any?> {
        if (isCancelled()) return@ObjectEventListener
        val e = it as TaskEvent
        progress(e.baseCount, e.maxCount)
    }

    /**
     * The error is checked before cancellation, so a failed download still finishes this task with
     * that error.
     */
    private val downloadFinishListener = ObjectEventListener<Any?> {
        val e = it as TaskEvent
        val r = e.task as WeatherDownloadTask
        val error = r.error
        print("onWeatherDownloadFinish: success=${r.isSuccess()}, url=${r.url}")

        if (error != null) {
            errorFinish(error)
            return@ObjectEventListener
        }

        if (isCancelled()) return@ObjectEventListener

        weatherUpdated = true
        done()
    }

    private fun loadCacheRecord() {
        val loadTask = WeatherCacheLoadTask(request)
        loadTask.setGeoLookupEnabled(forceDownload)
        loadTask.setOnFinishCallbackFun {
            handleCacheLoadFinish(loadTask, it as TaskEvent)

        }

        loadTask.start()
    }

    private fun handleCacheLoadFinish(task: WeatherCacheLoadTask, e: TaskEvent) {
        if (isCancelled()) return
        val record = task.record

        handleCacheRecord(record)
    }

    /**
     * Finishes from the cache when possible, otherwise downloads. With request.timestamp 60000, a
     * record downloaded at 10000 and now at 50000, 50000 < 70000, so the record counts as updated.
     */
    private fun handleCacheRecord(record: WeatherRecord?) {
        log("onCacheRecordReady: record=$record")

        if (record != null) {
            var updated = record.isUpdated(request.cacheTime)
            if (!updated && request.timestamp != 0L) {
                // A download still within the request's delay counts as up to date
                val downloadTime = record.getDownloadTimeMillis()
                if (!TimeUtils.isUndefined(downloadTime) && TimeUtils.getCurrentTime() < downloadTime + request.timestamp) {
                    log("onCacheRecordReady: updated is true because of downloadDelay")
                    updated = true
                }
            }

            // An expired request is still served from the cache if the record was downloaded under
            // 5000 ms ago, whatever its error or freshness.
            if (request.expired && TimeUtils.getCurrentTime() - record.getDownloadTimeMillis() < 5000L) {
                done()
                return
            }

            if (updated && record.error == null && !request.isFresh) {
                done()
                return
            }
        }

        // Checked only once the cache can't serve the request, so a usable record still finishes
        // offline.
        if (!NetworkMonitor.isConnected) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }

        log("before downloadWeather(), " +
                "localCacheExpiresMs=${request.cacheTime}, record=${record}, " +
                "error=${record?.error}, gmtNow=${TimeUtils.getCurrentTime()}")
        downloadWeather2()
    }

    /**
     * Cancel and start restart the countdown, so each wait or download gets the full timeoutMs.
     */
    private fun restartTimeout() {
        if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")

        timeoutTask.cancel()
        timeoutTask.start()
    }

    private fun createTimeoutTask(task: ForecastLoadTask): DelayTimer {
        val timer = DelayTimer(task.timeoutMs, 1)
        timer.tickEvent.add(task.timeoutListener)
        return timer
    }

    /**
     * Ignores ticks once this task has stopped running, so a late tick can't overwrite an earlier
     * finish.
     */
    private val timeoutListener = ObjectEventListener<Any?> {
        val timer = it as DelayTimer
        log("onTimeout:")
        if (!isRunning()) return@ObjectEventListener

        val error = RsError("error", LocaleManager.getString("Update error"))
        error.setInternalMessage("Timeout expired, ms=${timeoutMs}")
        errorFinish(error)
    }

    /**
     * True when the request is fresh, there is no record, or the record is stale or errored.
     * Unlike handleCacheRecord, it ignores the timestamp delay and the expired rule.
     */
    override fun doNeed(): Boolean {
        if (request.isFresh) return true

        val record = AppSettings.getWeatherStore().getRecord(request, false) ?: return true
        return !record.isUpdated(request.cacheTime) || record.error != null
    }

    override fun doStart() {
        log("doStart: $request")

        // Runs on the main thread only, which all the listener and field handling relies on.
        Clock.getMainThreadController().assertThread()

        val pendingStarted = startPendingTask()
        if (pendingStarted) return

        log("doStart: starting cache record load task")

        // Registers before loading, so later loads for the same request can find this task through
        // findLoadingTask and wait on it.
        AppSettings.addLoadingTask(this)
        loadCacheRecord()
    }

    /**
     * Listeners are removed before the download is cancelled, so that cancellation can't fire back
     * into this finished task.
     */
    override fun doFinish(e: TaskEvent) {
        log("doFinish")

        downloadTask?.let {
            it.onProgressSignal.remove(downloadProgressListener)
            it.onFinishSignal.remove(downloadFinishListener)
            if (!it.isFinished()) it.cancel()
        }

        timeoutTask.tickEvent.remove(timeoutListener)
        timeoutTask.stop()

        // Only a task that registered itself in doStart reports its finish to AppSettings; a task
        // that waited on another only detaches its listeners.
        pendingTask?.let {
            it.onProgressSignal.remove(pendingProgressListener)
            it.onFinishSignal.remove(pendingFinishListener)
            pendingTask = null
        } ?: run {
            AppSettings.onWeatherTaskFinish(e)
        }

        downloadTask = null
    }

    override fun doAfterFinish() {
        cacheRecord = null
    }

    override fun log(message: String) {
        print("WeatherLoadTask, ${request.requestId}, ${request.clientItem}, $message")
    }

    override fun toString(): String {
        return "[WeatherLoadTask] $request, uin=${uin}"
    }
}
