/*
 * Runs as a periodic WorkManager job that refreshes the forecast for one location and request.
 * enqueue schedules it under a name built from both ids. startWork stores the completer, and once
 * the host model has loaded, startLoading ends early for missing location info or an up-to-date
 * record; otherwise loadWeather starts a ForecastLoadTask. When the task finishes, watchTask waits
 * for YoModel.saveWatcher to be vacant, and then onSaveVacant settles the completer as success,
 * retry or cancelled. onStopped cancels a running task on the Clock thread.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.analytics.Logger.ErrorLogger
import app.device.info.DeviceUtils
import app.weather2.AppSettings
import app.weather2.ForecastLoadTask
import app.host.Host
import java.util.concurrent.TimeUnit
import app.location2.GeoIdUtils
import app.location2.LocationCache
import device.DeviceInfo
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent
import runtime.Clock
import weather2.WeatherRecord
import yo.lib.mp.model.YoModel

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * The ForecastLoadTask started by loadWeather, kept so cancelTask can stop it; it is reset to
     * null after cancelling.
     */
    private var task: Task2? = null
    /**
     * Set in startWork before any loading; startLoading, loadWeather, onLocationLoaded and
     * onSaveVacant end the job through it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            this.completer = completer
            Host.shared.loadModelAsync { startLoading() }
        }
    }

    private fun loadWeather(locationId: String, requestId: String, itemId: String) {
        val model = YoModel
        val landscapeManager = Host.shared.model.locationManager
        val request = AppSettings.createRequest(locationId, requestId)
        print("WeatherDownloadWorker.loadWeather(), requestId=$requestId, abstractId=${request.abstractId}, clientItem=$itemId")
        // If AppSettings already has a matching loading task, this job succeeds at once instead of
        // starting a second load.
        if (AppSettings.hasLoadingTask(locationId, requestId, request.clientParam, true)) {
            completer.set(Result.success())
            return
        }
        // The cache is bypassed only while the app is in the background.
        request.ignoreCache = Host.shared.applicationBackgroundMonitor.isInBackground()
        // The _w suffix tags this request's client item, e.g. item widget3 becomes widget3_w.
        request.clientItem = "${itemId}_w"

        val db = AppSettings.getWeatherStore()

        val weatherRecord = db.getRecord(request, false)

        // An explicit provider on the request wins; otherwise the stored record's provider is
        // used, and both may be null.
        val providerId = request.clientParam ?: weatherRecord?.providerId

        // For a provider limited in background, when the ongoing notification controller was
        // starting and the screen is on, the request timestamp is set from the remote delay
        // parameter.
        if (model.remoteConfig.isProviderLimitedInBackground(providerId)) {
            val controller = Host.shared.ongoingNotificationController
            if (controller != null && controller.wasStarting) {
                if (DeviceUtils.isScreenOn(applicationContext)) {
                    request.timestamp = model.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                }
            }
        }
        val task = ForecastLoadTask(request)
        this.task = task
        task.progressable = false
        task.name += ", from WeatherJobService"
        // The listener removes itself on its first call, and a cancelled task never reaches
        // watchTask, so a finish is handled at most once.
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                task.onFinishSignal.remove(this)
                if (task.isCancelled) {
                    return
                }
                watchTask(task)
            }
        })
        task.start()
    }

    fun startLoading() {
        val data = params.inputData
        // enqueue always stores locationId, requestId and clientItem, so these non-null assertions
        // hold for jobs it created.
        val locationId = data.getString("locationId")!!
        val requestId = YoModel.locationManager.resolveId(locationId)
        print("WeatherDownloadWorker.onHostReady(), abstractLocationId=$locationId")

        // Without cached info, the job is logged and cancelled rather than retried.
        val info = LocationCache.findInfo(requestId)
        if (info == null) {
            ErrorLogger.putString("locationId", requestId)
            ErrorLogger.logException(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }

        val requestId2 = data.getString("requestId")!!
        val itemId = data.getString("clientItem")!!
        val landscapeManager = Host.shared.model.locationManager
        val appSettings = AppSettings
        val request = appSettings.createRequest(locationId, requestId2)
        // For #home with a geolocation value, loading becomes asynchronous: requestBestWeather
        // hands its record to onLocationLoaded, which decides whether loadWeather is needed.
        if (locationId == "#home" && landscapeManager.hasGeoLocationValue()) {
            appSettings.requestBestWeather(requestId2) { given -> onLocationLoaded(this, locationId, requestId2, itemId, given) }
            return
        }

        val db = AppSettings.getWeatherStore()
        val weatherRecord = db.getRecord(request, false)
        // A stored record that is already updated ends the job as a success without a network
        // load.
        if (weatherRecord != null && weatherRecord.isUpdated()) {
            completer.set(Result.success())
            return
        }

        loadWeather(locationId, requestId2, itemId)
    }

    /**
     * The completer is settled only from the whenVacant callback, after the save watcher reports
     * vacant.
     */
    private fun watchTask(task: Task2) {
        YoModel.saveWatcher.whenVacant { onSaveVacant(task, this) }
    }

    /**
     * cancelTask runs later on the Clock thread, not on the thread that calls onStopped.
     */
    override fun onStopped() {
        Clock.getThread().post { cancelTask(this) }
    }

    companion object {
        /**
         * An id that strips to empty throws. The interval is a minute count from remote config,
         * e.g. 30 becomes 1,800,000 ms. KEEP leaves an existing job of the same name untouched, so
         * repeated calls do not reset its schedule or input; failures back off exponentially from
         * 1 second.
         */
        fun enqueue(abstractId: String, requestId: String, clientItem: String) {
            if (GeoIdUtils.requireStrippedId(abstractId) == "") {
                throw IllegalArgumentException("locationId is an empty string")
            }
            val workManager = WorkManager.getInstance(Host.shared.context)
            val inputData = Data.Builder().putString("locationId", abstractId).putString("requestId", requestId).putString("clientItem", clientItem).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val interval = YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60 * 1000
            val workName = buildWorkName(abstractId, requestId)
            val request = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, interval, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("weather_download")
                .addTag(workName)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // When WorkManager is reported unavailable, nothing is scheduled.
            if (DeviceInfo.isWorkManagerAvailable) {
                workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, request)
            }
        }

        /**
         * For example, abc and current give weather_download:abc/current; enqueue also adds this
         * name as a tag.
         */
        fun buildWorkName(resolvedId: String, requestId: String) = "weather_download:" + resolvedId + "/" + requestId

        private fun onLocationLoaded(item:WeatherDownloadWorker,
                locationId: String, requestId: String, clientItem: String,
                weatherRecord: WeatherRecord?
        ) {
            // Applies the same freshness test as startLoading to the record from
            // requestBestWeather, which may be null.
            if (weatherRecord != null && weatherRecord.isUpdated()) {
                item.completer.set(Result.success())
                return
            }
            item.loadWeather(locationId, requestId, clientItem)
        }

        /**
         * Maps the finished task to a result: a cancelled task cancels the future, and an error
         * asks WorkManager to retry under the backoff. Otherwise the ongoing notification
         * controller, if present, is told before success is set.
         */
        private fun onSaveVacant(task: Task2, item:WeatherDownloadWorker) {
            if (task.isCancelled) {
                item.completer.setCancelled()
                return;
            }

            if (task.error != null) {
                item.completer.set(Result.retry())
                return;
            }
            val ongoingNotificationController = Host.shared.ongoingNotificationController
            if (ongoingNotificationController != null) {
                ongoingNotificationController.onWeatherDownloadWorkerSuccess2()
            }
            item.completer.set(Result.success())
        }

        /**
         * Only a running task is cancelled, but the reference is cleared either way; a null task
         * means none was started or it was already cleared.
         */
        private fun cancelTask(item: WeatherDownloadWorker) {
            val task = item.task
            if (task == null) return
            if (task.isRunning) {
                task.cancel()
            }
            item.task = null
        }
    }
}
