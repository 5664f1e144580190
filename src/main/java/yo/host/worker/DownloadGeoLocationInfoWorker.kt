/*
 * Runs as a WorkManager job that turns a latitude and longitude into location info and then, if
 * home or forecast weather work is active, makes sure fresh weather exists for "#home". The
 * companion's download packs the coordinates into input Data and enqueues one unique job,
 * replacing any pending one. startWork hands the future's completer to startWorkWith, which waits
 * for the host model to load before startLocationTask runs. The location task and any later
 * weather tasks share one CompositeTask, whose finish callback taskFinished waits for model saves
 * to go idle and then resolves the completer as cancelled, retry or success. onStopped cancels
 * that composite through the clock.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import device.DeviceInfo
import app.analytics.ErrorReporter
import app.host.Host
import app.location2.LocationInfo
import app.location2.Location2
import app.location2.LocationInfoLoadTask
import app.analytics.Logger
import weather2.WeatherRecord
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2.FinishCallback
import rs.core.task.TaskEvent
import server.DownloadRecord
import runtime.Clock
import platform.ExecutionMode
import text.StringUtils
import app.weather2.AppSettings
import app.weather2.ForecastLoadTask
import yo.lib.mp.model.YoModel
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

internal class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Tracks this worker's request: beginDomainCheck supplies the request key before the task
     * starts, and onRequestFinished receives the outcome once the location task ends.
     */
    private val geoCache = DownloadRecord()

    /**
     * Set by startLocationTask and cleared by onStopped; taskFinished gets the composite as an
     * argument, so clearing this field does not affect the finish path.
     */
    private var compositeTask: CompositeTask? = null
    /**
     * Assigned in startWorkWith before any task starts; each path through taskFinished resolves
     * it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    fun startLocationTask() {
        // When the worker is already stopped, no task is started and no result is set here.
        if (this.isStopped) {
            print("onHostReady(), worker already stopped, skipped")
            return
        }

        val data = params.inputData
        // Missing keys read as NaN; alt and accuracy may stay NaN and are passed on as they are,
        // while a NaN lat or lon throws below.
        val lat = data.getDouble("latitude", Double.NaN)
        val lon = data.getDouble("longitude", Double.NaN)
        val alt = data.getDouble("altitude", Double.NaN)
        val altAccuracy = data.getFloat("accuracy", Float.NaN)
        val clientItem = data.getString("clientItem")
        if (lat.isNaN() || lon.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$lat, lon=$lon")
        }

        val host = Host.shared
        val locationManager = host.model.locationManager
        // The request gets Float copies, which keep only about seven significant digits, while
        // locationInfoKnown later receives the original Double values.
        val request = Location2(lat.toFloat(), lon.toFloat())
        val isApp = host.applicationBackgroundMonitor.isInForeground()
        // Marked selected only when the app is in the foreground at the moment the worker runs.
        request.selected = isApp
        request.label = clientItem
        // A missing clientItem is reported but not fatal; the label then stays null.
        if (clientItem == null) {
            ErrorReporter.report(IllegalStateException("clientItem missing"))
        }

        val task = LocationInfoLoadTask(
            request
        )
        task.setRequestKey(this.geoCache.beginDomainCheck())
        val requestKey = task.getRequestKey()
        // The key must not start with "#", the prefix of the "#home" id used for weather below.
        check(requestKey == null || !StringUtils.startsWith(requestKey, "#"))
        val compositeTask = CompositeTask()
        this.compositeTask = compositeTask
        // The result is driven by the composite rather than the location task, so weather tasks
        // added from the location task's onFinish belong to the same unit of work.
        compositeTask.setOnFinishCallbackFun { this.taskFinished(compositeTask) }
        compositeTask.add(task)
        task.name += ", from DownloadGeoLocationInfoWorker"
        task.onFinishCallback = object : FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val requestInfo = task.getRequest()
                val isSuccess = task.isSuccess
                Logger.log("DownloadGeoLocationInfoWorker.onFinish(), request=$requestInfo, isSuccess=$isSuccess")
                // The outcome reaches geoCache before the cancel check, so a cancelled request is
                // recorded too.
                geoCache.onRequestFinished(task.isSuccess, task.error)
                if (task.error != null) {
                    Logger.log("error=${task.error}")
                }

                // After cancellation no location is stored and no weather task is added.
                if (task.isCancelled) {
                    return
                }

                if (task.isSuccess) {
                    val aLocationInfo: LocationInfo =
                        checkNotNull(task.getLocationInfo())

                    locationManager.geoLocationWatcher.locationInfoKnown(lat, lon, alt, altAccuracy, aLocationInfo)
                    val weatherTask = CompositeTask()
                    weatherTask.name = "geojob.compositeTask.weather"
                    val controller = host.weatherDownloadWorksController
                    Logger.log("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=${controller.isHomeWorkActive()}")
                    // Each active controller work adds one child, so weatherTask holds zero, one
                    // or two NoopTasks; with neither active it is added empty.
                    if (controller.isHomeWorkActive()) {
                        weatherTask.add(createWeatherTask(it = "current"))
                    }
                    if (controller.isForecastWorkActive()) {
                        weatherTask.add(createWeatherTask(it = "forecast"))
                    }
                    compositeTask.add(weatherTask)
                }
            }
        }
        Logger.log("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    /**
     * Returns an already started NoopTask standing for one weather request, such as "current" or
     * "forecast", which is marked done when a fresh record exists, when a forced reload finishes,
     * or when a matching load is already running.
     */
    private fun createWeatherTask(it: String): NoopTask {
        val task = NoopTask()
        // Started up front so that done() can be called from the callback whenever it arrives.
        task.start()

        val weatherRequester = AppSettings
        weatherRequester.requestBestWeather(
            it
        ) { record: WeatherRecord? ->
            if (AppSettings.verbose) {
                val text: String = if (record != null) {
                    "updated=${record.isUpdated()}, location=${record.locationId}"
                } else {
                    "null"
                }
                print("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=$it, record: $text")
            }

            // An updated record counts as fresh enough; any other case, including a null record,
            // forces a reload of "#home".
            if (record != null && record.isUpdated()) {
                // A cancelled task is left as it is rather than marked done.
                if (task.isCancelled ) return@requestBestWeather
                task.done()
            } else {
                print("request=$it, good weather record not found, instantly update weather")
                val inputRequest = weatherRequester.createRequest(
                    "#home",
                    it
                )
                inputRequest.ignoreCache = true
                inputRequest.clientItem = "geoJob_s"
                // If a matching load for "#home" and this request type is already running, the
                // NoopTask completes at once instead of starting a second load.
                if (!AppSettings.hasLoadingTask(
                        "#home",
                        it,
                        inputRequest.clientParam,
                        true
                    )
                ) {
                    val t = ForecastLoadTask(inputRequest)
                    t.progressable = false
                    t.name = t.name + ", from DownloadGeoLocationInfoWorker"
                    t.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
                        override fun onEvent(value: TaskEvent) {
                            print("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=${t.request}")
                            if (t.error != null) {
                                Logger.log("error=${t.error}")
                            }
                            // The listener removes itself so it runs once, and the isFinished
                            // check keeps done() from being called on a task that has already
                            // finished.
                            t.onFinishSignal.remove(this)
                            if (!task.isFinished) {
                                task.done()
                            }
                        }
                    })
                    t.start()
                } else {
                    task.done()
                }
            }
        }

        return task
    }

    /**
     * Defers the result until YoModel.saveWatcher is vacant, so WorkManager is not told the work
     * is over while model saves are pending. Cancellation is checked before error.
     */
    private fun taskFinished(compositeTask: CompositeTask) {
        Logger.log("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        YoModel.saveWatcher.whenVacant {
            Logger.log("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
            if (compositeTask.isCancelled) {
                this.completer.setCancelled()
                return@whenVacant
            }
            if (compositeTask.error != null) {
                // Retry reschedules with the exponential backoff set in download, starting at 5000
                // ms: roughly 5 s, then 10 s, then 20 s.
                this.completer.set(ListenableWorker.Result.retry())
                return@whenVacant
            }
            Logger.log("DownloadGeoLocationInfoWorker, finish, success")
            this.completer.set(ListenableWorker.Result.success())
        }
    }

    /**
     * WorkManager calls this on stop; the cancel is posted through Clock rather than done inline,
     * and the field is cleared in the same posted block.
     */
    override fun onStopped() {
        Logger.log("DownloadGeoLocationInfoWorker.onStopped()")
        Clock.clock().post {
            val task = this.compositeTask
            if (task != null) {
                // Only a running composite is cancelled; a finished one is just dropped.
                if  (task.isRunning) task.cancel()
                this.compositeTask = null
            }
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        // The completer is stored and resolved later in taskFinished; the object returned by
        // startWorkWith only serves as the future's debug tag.
        val result = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer -> this.startWorkWith(completer) }
        return result
    }


    private fun startWorkWith(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
        Logger.log("DownloadGeoLocationInfoWorker.startWork()")
        this.completer =completer
        // startLocationTask runs from the callback passed to loadModelAsync, after the host model
        // is loaded.
        return Host.shared.loadModelAsync(object : ExecutionMode {
            override fun run() {
                this@DownloadGeoLocationInfoWorker.startLocationTask()
            }
        })
    }

    companion object Scheduler {
        /**
         * Cancels the unique work under TAG, whether it is enqueued or running.
         */
        internal fun cancel() {
            val context = Host.shared.context
            val instance = WorkManager.getInstance(context)
            instance.cancelUniqueWork(TAG)
        }

        /**
         * REPLACE makes a newer location cancel any pending or running job for an older one, so
         * only the latest coordinates are resolved.
         */
        internal fun download(lat: Double, lon: Double, alt: Double, accuracy: Float, clientItem: String?) {
            print("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val context = Host.shared.context

            val instance = WorkManager.getInstance(context)
            val data: Data = Data.Builder()
                .putDouble("latitude", lat)
                .putDouble("longitude", lon)
                .putDouble("altitude", alt)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            // The job runs only while a network connection is available.
            val constraints =
                Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request =
                OneTimeWorkRequest
                    .Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                    .build()
            // On devices without WorkManager nothing is scheduled and the call has no effect.
            if (DeviceInfo.isWorkManagerAvailable) {
                instance.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
            }
        }

        /**
         * Checks whether the work is enqueued or running.
         */
        internal val isDownloading: Boolean
            get() {
                val context = Host.shared.context
                val workManagerInstance = WorkManager.getInstance(context)
                // Blocks the caller until the future resolves; only the first WorkInfo's state is
                // checked, and an empty list means no job is recorded under TAG.
                val statuses = workManagerInstance.getWorkInfosForUniqueWork(TAG)
                try {
                    val workStatusList =
                        statuses.get() as List<WorkInfo>
                    if (workStatusList.size == 0) {
                        return false
                    }
                    val state = workStatusList[0].state
                    return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                } catch (ignore: ExecutionException) {
                    ErrorReporter.report(ignore)
                } catch (ignore: InterruptedException) {
                    ErrorReporter.report(ignore)
                }
                // Failures to read the state are reported and treated as not downloading.
                return false
            }

        /**
         * One name ties download, cancel and isDownloading to the same unique work.
         */
        private const val TAG = "download-geo-location-info"
    }
}
