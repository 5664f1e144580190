/*
 * Keeps one location's weather fresh by choosing when to download a forecast, either now or after
 * a DelayTimer delay. Public setters post work to Clock's thread controller, which then calls
 * validate2. validate2 reuses a load task that is already running, or reads the cached record. The
 * result flows through onCacheRecordLoadFinish to onBestRecordReady or processCacheRecord, which
 * either arm the timer or call sendRequest2. A finished ForecastLoadTask updates retryCount and
 * errorSource and validates again. The request, in-flight task, retry state, loop counter and log
 * buffer are shared by all handlers, which assert they run on the controller's thread.
 */
package app.weather

import runtime.Clock
import device.DeviceInfo
import debug.DebugFlags
import app.device.DisplayRotation
import app.location2.Location3
import app.analytics.Logger
import util.MathUtil
import app.net.EventBusHolder
import app.net.NetworkMonitor
import app.time.DelayTimer
import app.time.TimeUtils
import app.weather2.AppSettings
import app.weather2.ForecastLoadTask
import app.weather2.WeatherRequest
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord

class WeatherUpdater(private val location: Location3) {
    /**
     * Used only in log and report text to tell instances apart.
     */
    var name: String? = null
    @JvmField
    var allowCache = false
    private var lastRequestTime = Clock.currentTimeMillis()
    private var requestCount: Long = 0
    private var disposed = false
    private val thread: ThreadController
    private var running = false
    private var timerEnabled = true
    private lateinit var request: WeatherRequest
    private var weatherLoadTask: ForecastLoadTask? = null
    private val timer: DelayTimer by lazy { createTimer() }
    private var connected = false
    /**
     * Counts validate2 calls within a 5-second window, starting at INFINITE_LOOP_LIMIT; a report
     * is made when it reaches zero.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_LIMIT
    private var infiniteLoopCheckStart: Long = 0
    /**
     * In-memory trace built by log(), cleared when a new loop-check window starts and attached to
     * the infinite-loop report.
     */
    private var log = ""
    /**
     * Error class of the last result: -1 none, 0 other, 1 unknown host, 2 no connection; a change
     * of class restarts retryCount.
     */
    private var errorSource = -1
    private var retryCount = 0
    /**
     * Retry delays in seconds, indexed by retryCount; replaced by setRetryIntervals and bypassed
     * for host-lookup errors.
     */
    private var retryIntervals: IntArray = retryDelaysSlow
    /**
     * When false, connectivity is treated as always present, and every network change resets
     * retries and revalidates.
     */
    private var enabled = true

    init {
        thread = location.thread
    }

    /**
     * Chooses between the cached record and a transient record, preferring the transient one only
     * if it reports isUpdated. A missing result triggers a download.
     */
    private fun onBestRecordReady(cacheRecord: WeatherRecord?, transientRecord: WeatherRecord?) {
        if (!running) return
        val bestRecord = if (transientRecord != null && transientRecord.isUpdated()) transientRecord else cacheRecord
        if (bestRecord == null) {
            log("WeatherUpdater, best-record is null")
            sendRequest2()
            return
        }
        val now = TimeUtils.getCurrentTime()
        if (DEBUG)
            log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=$bestRecord")
        val downloadMillis = bestRecord.getDownloadTimeMillis()
        // Default next download is the download time plus the record's expiry, converted from
        // seconds to milliseconds.
        var nextDownloadMillis = downloadMillis + bestRecord.expireAgeSec * 1000
        var updated = bestRecord.isUpdated()
        if (DEBUG)
            log("updated=$updated, downloadDelay=${request.timestamp}")
        if (!updated) {
            val downloadDelayMillis = request.timestamp
            // A non-zero request.timestamp overrides the expiry. With a download at T and
            // timestamp 600000, a stale record still counts as updated until T+10 min, and the
            // timer waits for the rest of that window.
            if (downloadDelayMillis != 0L && !TimeUtils.isUndefined(downloadMillis)) {
                nextDownloadMillis = downloadMillis + request.timestamp
                val notDueYet = now < nextDownloadMillis
                if (notDueYet) {
                    log("WeatherUpdater, updated is true because of downloadDelay");
                    updated = true;
                }
            }
        }
        if (updated) {
            if (downloadMillis != 0L)
            {
                var delay = nextDownloadMillis - now
                log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000 + " sec, bestWeatherRecord.locationId=" + bestRecord.locationId)
                // A negative delay means the due time is already past. In debug builds the
                // timestamps are reported before the delay is clamped.
                if (DEBUG && delay < 0) {
                    Logger.setLongKey("delay", delay);
                    Logger.putString("gmtNow", TimeUtils.formatGmt(now));
                    Logger.putString("downloadGmt", TimeUtils.formatGmt(downloadMillis));
                    Logger.putString("nextDownloadGmt", TimeUtils.formatGmt(nextDownloadMillis));
                    Logger.setLongKey("bestWeatherRecord.getExpireAgeSec()", bestRecord.expireAgeSec);
                    Logger.reportException(IllegalStateException("WeatherUpdater, delay < 0"));
                    delay = 300000L
                }
                // Clamps to 300000 ms (5 minutes) so the timer never gets a negative delay.
                if (delay < 0) delay = 300000L
                if (timerEnabled) {
                    timer.setDelay(delay)
                    timer.start()
                }
            }
            else {
                // An updated record with a zero download time is treated as an invalid state
                // rather than scheduled.
                throw IllegalStateException("downloadGmt is NaN");
            }
        }
        else {
            // A record that is not updated goes through the full cache rules, which may download
            // immediately.
            processCacheRecord(bestRecord)
        }
    }

    /**
     * Turns a cached record into an absolute due time and arms the timer, or sends a request when
     * the record is unusable or already due. Despite its name, `delay` holds an absolute time, not
     * an interval.
     */
    private fun processCacheRecord(record: WeatherRecord)
    {
        val now = TimeUtils.getCurrentTime();
        if(DEBUG) log("record.getDownloadTime()=${record.getDownloadTime()}");
        // The fresh flag is cleared first; only the branches that reject the cache set it back
        // before sending.
        request.setFresh(false);
        // A record with no download time may not carry an error; one that does is reported and
        // rejected.
        if(record.getDownloadTime() == null)
        {
            if(record.error != null)
            {
                Logger.putString("error", record.error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not");
            }
        }

        var delay = 0L;
        var downloadTime = 0L;
        if(record.getDownloadTime() != null)
        {
            val expireAgeSec = record.expireAgeSec;
            val cacheProviderId = record.providerId;
            val cacheStationId = record.stationId;
            // The cache is used only if it came from the same provider key and station as the
            // current request; otherwise a fresh download is forced.
            if(cacheProviderId == request.orBuildKey && cacheStationId == request.stationId)
            {
                downloadTime = record.getDownloadTimeMillis();
                // A zero download time falls back to now, so an error retry is measured from the
                // present.
                if(downloadTime == 0L) downloadTime = TimeUtils.getCurrentTime();
                val error = record.error
                if (error != null) {
                    val errorSource = errorSourceFromId(error.getErrorId())
                    // A new class of error restarts the retry sequence from the first interval.
                    if (this.errorSource != errorSource) {
                        retryCount = 0
                        this.errorSource = errorSource
                    }

                    var intervals = retryIntervals
                    // Host-lookup failures (class 1) use the fast table, whatever retryIntervals
                    // is set to.
                    if (errorSource == 1) intervals = retryDelaysFast
                    // The first attempt and the first retry share index 0, and later retries are
                    // clamped to the last entry. With the slow table, retryCount 3 gives index 2,
                    // which is 60 s, and retryCount 10 gives index 5, which is 1800 s.
                    val retryIndex = (
                            if(retryCount == 0)
                            {
                                0
                            } else
                            {
                                var i = retryCount - 1
                                if(i > intervals.size - 1) i = intervals.size - 1
                                i
                            }
                    )

                    delay = downloadTime + intervals[retryIndex] * 1000L
                } else {
                    // A download time in the future cannot be trusted, so a fresh request is sent.
                    if(downloadTime > now)
                    {
                        request.setFresh(true);
                        sendRequest2();
                        return;
                    }
                    // Example: downloaded at 10:00 with an expiry of 1800 s gives a due time of
                    // 10:30; at 10:10 the timer is set for 20 minutes.
                    delay = downloadTime + expireAgeSec * 1000
                }
            }
            else
            {
                if(DEBUG)
                {
                    val userProviderId = request.clientParam;
                    log("before sendRequest(), cacheProviderId=" + cacheProviderId + ", request.providerId=" + userProviderId + ", cacheStationId=" + cacheStationId + ", request.stationId=" + request.stationId)
                }
                request.setFresh(true);
                sendRequest2();
                return;
            }
        }
        // Reached when the record has no download time and no error; a request is sent without the
        // fresh flag.
        if(delay == 0L)
        {
            if(DEBUG) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()");
            sendRequest2();
            return;
        }

        var intervalToNextDownload = delay - now
        if(DEBUG) log("WeatherUpdater.validate(), name=" + name + ", delay=" + intervalToNextDownload / 1000 / 60 + " min, delay=" + intervalToNextDownload + ", nextDownloadGmt=" + TimeUtils.formatGmt(delay) + ", gmt=" + TimeUtils.formatDate(TimeUtils.getCurrentTime()) + ", downloadTime=" + TimeUtils.formatGmt(downloadTime) + ", downloadTimeText=" + record.getDownloadTime() + ", httpCacheAgeSec=0");
        // A due time that has already passed triggers an immediate fresh download instead of a
        // timer.
        if(intervalToNextDownload <= 0)
        {
            if(DEBUG) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + intervalToNextDownload);
            request.setFresh(true);
            sendRequest2();
            return;
        }
        if(timerEnabled)
        {
            timer.setDelay(intervalToNextDownload);
            timer.start();
        }
    }

    /**
     * Created lazily on first use of `timer`; the argument is the initial delay in milliseconds.
     */
    private fun createTimer(): DelayTimer {
        return DelayTimer(1000L)
    }

    /**
     * Prints the message and appends it, prefixed with hour, minute and the millisecond remainder,
     * to the in-memory log.
     */
    private fun log(s: String) {
        print(s)
        val ms = TimeUtils.getNow()
        val sb = TimeUtils.formatTimeHm(ms) + "." + ms % 1000 + " " + s + "\n"
        log += sb
    }

    /**
     * Starts a new ForecastLoadTask for the current request. Storing it in weatherLoadTask makes
     * validate2 skip work until onTaskFinish clears it. Needs the request to be set.
     */
    private fun sendRequest2() {
        Clock.threadController().assertThread()
        if (DEBUG)
            log("WeatherUpdater.sendRequest(), name=$name, request...\n$request, retryCount=$retryCount")
        requestCount++
        request.ignoreCache = allowCache
        request.clientItem = location.clientItem
        val loadTask = ForecastLoadTask(request)
        loadTask.setGeoLookupEnabled(location.weather.geoLookupEnabled)
        val loadTask2 = loadTask
        loadTask2.name = loadTask2.name + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask = loadTask2

        loadTask2.onFinishSignal.add(onTaskFinishListener)
        loadTask2.start()
    }

    /**
     * Drops calls queued before dispose() ran.
     */
    private fun setRunningDeferred(value: Boolean) {
        if (this.disposed) return
        setRunning(value)
    }

    fun setRunningAsync(run: Boolean) {
        Clock.threadController().post { setRunningDeferred(run) }
    }

    /**
     * Turning on attaches the timer, connectivity, screen-on and event-bus listeners, takes a
     * connectivity snapshot and validates. Turning off stops the timer and detaches all of these.
     * Setting the current value again does nothing.
     */
    private fun setRunning(b: Boolean) {
        Clock.threadController().assertThread()
        if (DEBUG)
            log("WeatherUpdater.validate(), run(), b=$b, name=$name")
        if (this.running == b) return
        running = b
        if (running && timerEnabled) {
            timer.tickEvent.add(onTickListener)
        } else {
            timer.stop()
            if (timer.tickEvent.containsListener(onTickListener)) timer.tickEvent.remove(onTickListener)
        }
        if (!b) {
            NetworkMonitor.networkChangeEvent.remove(onConnectivityListener)
            DisplayRotation.onScreenOn.remove(onScreenOnListener)
            EventBusHolder.instance.getEventSource().remove(onInternetAccessListener)
        } else {
            NetworkMonitor.networkChangeEvent.addCallback(onConnectivityListener)
            DisplayRotation.onScreenOn.addCallback(onScreenOnListener)
            connected = NetworkMonitor.isConnected
            // When disabled, the updater acts as if always connected, so changes in connectivity
            // never stop it.
            if (!enabled) connected = true
            EventBusHolder.instance.getEventSource().add(onInternetAccessListener)
            validate2()
        }
    }

    fun setRequest2(inputRequest: WeatherRequest) {
        Clock.threadController().post { applyRequest(inputRequest) }
    }

    /**
     * A change in abstractId, clientParam or stationId counts as a new target. Retries restart,
     * and the loop window begins again at full count, so a burst of validations after a switch is
     * not reported.
     */
    private fun applyRequest(newRequest: WeatherRequest) {
        if (::request.isInitialized) {
            val equals = request.abstractId == newRequest.abstractId
                    && request.clientParam == newRequest.clientParam
                    && request.stationId == newRequest.stationId
            if (!equals) {
                retryCount = 0
                infiniteLoopCheckStart = Clock.currentTimeMillis()
                val inifiniteLoopCheckStart = infiniteLoopCheckStart
                resetInifiniteLoopTest()
                if (DEBUG)
                    log("setRequest(), inifiniteLoopCheckStart=" + TimeUtils.formatGmt(inifiniteLoopCheckStart) + ", infiniteLoopCounter=" + infiniteLoopCounter)
            }
        }
        request = newRequest
        if (DEBUG)
            log("WeatherUpdater.setRequest(), main thread, locationId=" + newRequest.abstractId)
        validate2()
    }

    /** Set when the app runs in a test environment (the widgets' sessions). */
    var isTestMode = false
        private set

    fun setTestMode(value: Boolean) {
        isTestMode = value
    }

    /**
     * Must be called on the controller thread; the values are seconds, indexed as in
     * processCacheRecord.
     */
    fun setRetryIntervals(intervals: IntArray) {
        Clock.threadController().assertThread()
        retryIntervals = intervals
    }

    private fun resetInifiniteLoopTest() {
        infiniteLoopCounter = INFINITE_LOOP_LIMIT;
    }

    /**
     * Central check run after every state change. It counts calls to detect a validation loop,
     * then stops the timer. If a task is already in flight it does nothing; otherwise it attaches
     * to a matching task from AppSettings or starts a cache read.
     */
    private fun validate2() {
        if (!running) return

        Clock.threadController().assertThread()
        val ms = Clock.currentTimeMillis()
        val delay = ms - infiniteLoopCheckStart
        // Too many validations within 5 seconds are reported as an infinite loop
        if (delay <= 5000 && delay >= 0) {
            infiniteLoopCounter--
            if (DEBUG)
                log("c=" + infiniteLoopCounter + ", inifiniteLoopCheckStart=" + TimeUtils.formatGmt(infiniteLoopCheckStart) + ", ms=" + ms)
            if (infiniteLoopCounter == 0) {
                val logger = Logger
                logger.putString("name", name)
                logger.putString("request", "" + request)
                logger.putString("inifiniteLoopCheckStart", TimeUtils.formatGmt(infiniteLoopCheckStart))
                logger.setLongKey("ms", ms)
                var loopLog = log
                // Keeps the report within MAX_LOOP_LOG_LENGTH characters by taking a slice
                // starting at an offset from MathUtil.intBetween, and marks it with a "[cut]"
                // prefix.
                if (loopLog.length > MAX_LOOP_LOG_LENGTH) {
                    val maxOffset = loopLog.length - MAX_LOOP_LOG_LENGTH
                    val offset = MathUtil.intBetween(0, maxOffset)
                    val sb = loopLog.substring(offset, offset + MAX_LOOP_LOG_LENGTH)
                    loopLog = "[cut]" + sb
                }
                logger.putString("loopLog", loopLog)
                // Only debug builds on SDK versions above 25 throw; other builds just log the
                // report.
                if (DebugFlags.isDebug()) {
                    if (DeviceInfo.sdkVersion() > 25) {
                        throw IllegalStateException("Infinite loop")
                    }
                }
            }
        } else {
            if (DEBUG)
                log("infiniteLoopCheckStart reset, name=$name")
            infiniteLoopCheckStart = ms
            resetInifiniteLoopTest()
            log = ""
        }
        if (DEBUG) {
            log("WeatherUpdater.validate(), name=" + name + ", running=" + running + ", name=" + name + ", weatherLoadTask=" + weatherLoadTask)
        }
        if (!running) {
            if (DEBUG) log("skip a")
            return
        }
        if (EventBusHolder.isEnabled()) return
        if (!::request.isInitialized) return
        if (DEBUG) log("validate(), request...\n" + request)
        val mercatorId = request.abstractId
        val clientId = request.clientParam
        // The pending timer is stopped before any early return, so only the paths below can re-arm
        // it.
        timer.stop()
        if (weatherLoadTask != null) {
            if (DEBUG) log("skip d")
            return
        }
        val requestId = request.requestId
        // Another component may already be loading the same forecast. The updater subscribes to
        // that task instead of starting a duplicate, and adds its listener only once.
        val forecastLoLoadTask = AppSettings.findLoadingTask(mercatorId, requestId, clientId, location.weather.geoLookupEnabled)
        if (forecastLoLoadTask != null) {
            if (forecastLoLoadTask.isFinished()) {
                throw IllegalStateException("Task is already finished")
            }
            if (!forecastLoLoadTask.onFinishSignal.containsListener(onTaskFinishListener)) forecastLoLoadTask.onFinishSignal.add(onTaskFinishListener)
            weatherLoadTask = forecastLoLoadTask
            if (DEBUG) log("skip e")
            return
        }
        val task = WeatherCacheLoadTask(request)
        task.setGeoLookupEnabled(location.weather.geoLookupEnabled)
        task.setOnFinishCallbackFun(::onCacheRecordLoadFinish)
        task.start()
    }

    /**
     * Reads the cached record, which may be null. With transient loading off, a missing record
     * forces a download. Otherwise the location is validated and the best transient record is
     * fetched asynchronously, then combined with the cached one.
     */
    private fun onCacheRecordLoadFinish(event: TaskEvent) {
        val record = (event.task as WeatherCacheLoadTask).record
        if (DEBUG) {
            val cacheProviderId = if (record == null) null else record.providerId
            log("WeatherUpdater.OnCacheRecordReady(), record.providerId=$cacheProviderId, request.providerId=${request.clientParam}")
        }

        val transientLoadingEnabled = location.isTransientWeatherEnabled() && allowCache
        if (!transientLoadingEnabled) {
            if (record == null) {
                sendRequest2()
                return
            }
            processCacheRecord(record)
        } else {
            location.validate()
            if (DEBUG)
                log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")

            AppSettings.requestBestWeather(request.requestId) { transientRecord -> onBestRecordReady(record, transientRecord as WeatherRecord?) }
        }
    }

    /**
     * Unsubscribes and clears the in-flight task first, so the validate2 call below can start a
     * new cycle. A cancelled task just triggers validation again.
     */
    private fun onTaskFinish(value: TaskEvent) {
        Clock.threadController().assertThread()
        var errorId: String? = null
        if (DEBUG)
            log("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + request)
        val task = value.task as ForecastLoadTask
        task.onFinishSignal.remove(onTaskFinishListener)
        weatherLoadTask = null
        if (task.isCancelled) {
            if (DEBUG)
                log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
            validate2();
            return
        }
        val error = task.error
        if (error != null) {
            errorId = error.getErrorId()
            log("errorId=$errorId")
        }
        val h = errorSourceFromId(errorId)
        // Any error raises retryCount, restarting from one when the class changes. "No connection"
        // while enabled instead resets it, because connectivity events drive the next attempt.
        if (h != -1 && (h != 2 || !enabled)) {
            if (errorSource != h) retryCount = 0
            retryCount++
        } else {
            retryCount = 0
        }
        errorSource = h
        // After a no-connection error validate2 is not called; the next attempt waits for a
        // connectivity, screen-on, event-bus or timer event.
        if (h != 2) {
            if (DEBUG && h != -1)
                log("WeatherUpdater.onWeatherTaskFinish(), errorSource=$h")
            validate2();
        }
    }

    private fun onTick() {
        if (DEBUG) log("WeatherUpdater.tick(), name=$name")
        Clock.threadController().assertThread()
        validate2()
    }

    /**
     * Maps an error id to the classes used by the retry logic: null is -1, unknown host is 1,
     * "noConnection" is 2, and anything else is 0.
     */
    private fun errorSourceFromId(errStr: String?): Int {
        if (errStr == null) return -1

        return if (errStr == "java.net.UnknownHostException") 1 else if (errStr == "noConnection") 2 else 0
    }

    private fun onScreenOn2() {
        if (DEBUG)
            log("WeatherUpdater, onScreenOn()")
        validate2()
    }

    private fun onConnectivityAction() {
        if (!enabled) {
            retryCount = 0
            if (DEBUG)
                log("WeatherUpdater.onConnectivityAction(), not supported")
            validate2()
            return
        }
        // Only an actual change in connection state triggers work; regaining a connection also
        // resets retries.
        if (connected == NetworkMonitor.isConnected) return
        connected = NetworkMonitor.isConnected
        if (connected) retryCount = 0
        log("WeatherUpdater.onConnectivityAction(), end")
        validate2();
    }

    /**
     * Kept as a field so the same instance can be added to, checked on and removed from task
     * signals.
     */
    private val onTaskFinishListener = ObjectEventListener<Any?> { event -> onTaskFinish(event as TaskEvent) }

    /**
     * Stops running, then detaches from the in-flight task so its completion no longer reaches
     * onTaskFinish.
     */
    private fun disposeTask() {
        setRunning(false);
        val task = weatherLoadTask
        if (task != null) {
            task.onFinishSignal.remove(onTaskFinishListener)
            weatherLoadTask = null
        }
    }

    fun setEnabled(v: Boolean) {
        Clock.threadController().assertThread()
        if (enabled == v) return
        enabled = v
        // Disabling forces connected to true; enabling takes a fresh snapshot from NetworkMonitor.
        connected = if (enabled) NetworkMonitor.isConnected else true
    }

    /**
     * Sets disposed, so queued setRunningAsync calls are ignored; the teardown is handed to the
     * thread controller through execute.
     */
    fun dispose() {
        thread.start()
        disposed = true
        Clock.threadController().execute { disposeTask() }
        if (DEBUG)
            log("WeatherUpdater.dispose(), name=$name")
    }

    private val onTickListener = ObjectEventListener<Any?> { onTick() }

    private val onScreenOnListener: () -> Unit = { onScreenOn2() }

    private val onConnectivityListener: () -> Unit = { onConnectivityAction() }

    private val onInternetAccessListener = ObjectEventListener<Any?> {
        log("WeatherUpdater.onInternetAccessLockChange()")
        validate2()
    }

    companion object {

        @JvmField
        var DEBUG = false

        /**
         * Maximum number of log characters attached to an infinite-loop report.
         */
        private const val MAX_LOOP_LOG_LENGTH = 1018

        /**
         * Retry delays in seconds for host-lookup failures.
         */
        private val retryDelaysFast = intArrayOf(1, 1, 5, 10, 20, 60, 300)

        private val retryDelaysSlow = intArrayOf(5, 10, 60, 300, 900, 1800)
        @JvmField
        var defaultIntervals = intArrayOf(300, 600, 900, 1800)
        @JvmField
        var extendedIntervals = intArrayOf(600, 1200, 2400)

        /**
         * Number of validate2 calls allowed within one 5-second window before a loop is reported.
         */
        private const val INFINITE_LOOP_LIMIT = 50

    }
}
