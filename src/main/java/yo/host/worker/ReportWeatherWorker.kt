/*
 * Runs as a one-time WorkManager job that sends one weather observation to a server through
 * WeatherReporter. enqueue packs a WeatherData into the job's input. startWork waits for the host
 * model to load, skips observations older than their hold time, and calls send, which filters and
 * formats the input into string parameters. The job's result is settled through the completer
 * stored in myCompleter, either by send itself or later by onSendResult. A listener on the future,
 * run through HandlerExecutor, cancels any in-flight call when the future is cancelled.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.host.Host
import java.util.concurrent.TimeUnit
import yo.core.location.LocationManager
import app.analytics.Logger
import app.net.EventBusHolder
import device.DeviceInfo
import report.WeatherReporter
import debug.DebugFlags
import server.ServerConfig
import app.time.TimeUtils

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    /**
     * In-flight send handle, kept so onFutureDone can cancel it; it is null until send reaches
     * WeatherReporter and is reset to null after a cancel.
     */
    private var _pendingCall: WeatherReporter.Call? = null
    /**
     * Assigned inside the model-load callback before send runs; send and onSendResult settle the
     * future through it, so neither may run before that assignment.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        Logger.info("ReportWeatherWorker", "startWork:")
        val futureReport = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Host.shared.loadModelAsync { ->
                myCompleter = completer
                Host.shared.loadModelAsync { ->
                    // a report is only worth sending while it may still be shown
                    val weatherData = WeatherData.fromInputData(inputData)
                    // Example: data observed 10,000 ms ago with holdForMs 5,000 gives ageMs
                    // 10,000, which exceeds the hold, so the job is cancelled; a missing hold
                    // reads back as 0, so any data observed before now is skipped.
                    val ageMs = TimeUtils.nowGmt() - weatherData.utcObserved
                    if (ageMs > weatherData.holdForMs) {
                        Logger.info("ReportWeatherWorker", "skipping work because data is too old - $ageMs ms")
                        // Cancelling the future instead of setting a Result ends the job without a
                        // send; onFutureDone then sees isCancelled.
                        completer.setCancelled()
                        return@loadModelAsync
                    }
                    val data = inputData
                    send(data)
                }
                Unit
            }
        }
        // getInstance throws unless HandlerExecutor.init was called earlier in the process, and
        // the listener runs on that handler's thread.
        futureReport.addListener({ onFutureDone(futureReport, this) }, HandlerExecutor.getInstance())
        return futureReport
    }

    private fun send(data: Data) {
        Logger.info("ReportWeatherWorker", "send: gmt=${TimeUtils.formatGmt(WeatherData.fromInputData(data).utcObserved)}")
        val values = data.keyValueMap
        // Drops null entries and NaN Float or Double values; an unset accuracy stays NaN, so it is
        // left out of the request rather than sent as a number.
        val filteredValues = values.filterValues {
            if (it == null) {
                // skip nulls
                return@filterValues false
            }

            (it as? Float)?.isNaN() != true && (it as? Double)?.isNaN() != true
        }.toMutableMap()
        // holdFor is a Long, and formatValue throws for any Long key other than utc_observed, so
        // it must be removed before formatting.
        filteredValues.remove(WeatherData.HOLD_FOR)

        val params = filteredValues.mapValues { formatValue(it.key, it.value) }.toMutableMap()
        // Server-configured parameters are added after the observation fields, so a same-named key
        // overwrites the observation value; a null config value is sent as the string null.
        ServerConfig.params.names().forEach { paramName ->
            params[paramName] = ServerConfig.params.get(paramName) as String? ?: "null"
        }
        // cid client id
        params["cid"] = ServerConfig.clientId
        // While EventBusHolder reports enabled, the job completes as a success without any network
        // request, so WorkManager does not retry it.
        if (EventBusHolder.isEnabled()) {
            Logger.info("ReportWeatherWorker", "send: InternetAccessLock")
            myCompleter.set(Result.success())
            return
        }

        // The callback passes success or failure to onSendResult; the returned call is kept so a
        // cancelled future can abort it.
        val delegate = WeatherReporter()
        delegate.setCallback { given -> onSendResult(this, given) }
        _pendingCall = delegate.send(params)
    }

    /**
     * Keys lat, lon and utc_observed are matched before the value's type, so other Doubles such as
     * altitude go through formatCoordinate, and a formatter returning null yields an empty string.
     * Any type not handled below, such as Long or Boolean, throws.
     */
    private fun formatValue(key: String, value: Any?): String {
        if (key == "lat") {
            return LocationManager.formatLatitude(value as Double) ?: ""
        }
        if (key == "lon") {
            return LocationManager.formatLongitude(value as Double) ?: ""
        }
        if (key == "utc_observed") {
            // utc_observed must hold a Long; the formatted GMT time gets a Z suffix.
            val time = TimeUtils.formatGmt(value as Long)
            return time + "Z"
        }
        if (value is Double) {
            return LocationManager.formatCoordinate((value as Double)) ?: ""
        }
        if (value is Int) {
            return (value as Int).toString()
        }

        if (value is Float) {
            return (value as Float).toString()
        }
        if (value is String) {
            return value
        }
        throw IllegalArgumentException("Unexpected parameter $key")
    }

    companion object {
        /**
         * A failed send maps to retry, which WorkManager reschedules under the exponential backoff
         * starting at 5 minutes set in enqueue; the toast appears only with verbose checks on.
         */
        private fun onSendResult(item: ReportWeatherWorker, success: Boolean) {
            if (DebugFlags.verboseChecks) {
                Toast.makeText(item.applicationContext, "User weather send success=$success", Toast.LENGTH_LONG).show()
            }
            val result = if (success) Result.success() else Result.retry()
            item.myCompleter.set(result)
        }

        /**
         * Runs on the handler thread once the future completes; only a cancelled future cancels
         * and clears the pending WeatherReporter call.
         */
        private fun onFutureDone(future: ListenableFuture<*>, item: ReportWeatherWorker) {
            if (future.isCancelled) {
                item._pendingCall?.let {
                    it.cancel()
                    item._pendingCall = null
                }
            }
            if (future.isDone) {
                Logger.info("ReportWeatherWorker", "done")
            }
        }

        /**
         * Builds a one-time request, delayed 1 second, that needs a connected network. The fixed
         * unique name with REPLACE means a newer observation supersedes any report still queued or
         * running.
         */
        fun enqueue(context: Context, data: WeatherData) {
            Logger.info("ReportWeatherWorker", "enqueue")
            val workManager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val inputData = data.toInputData()
            val workRequest = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints).setInputData(inputData).setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()

            // When WorkManager is reported unavailable, the report is dropped without error.
            if (DeviceInfo.isWorkManagerAvailable) {
                workManager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, workRequest)
            }
        }

        /**
         * Cancels by the same unique name enqueue uses, so only this report job is affected.
         */
        fun cancelWork(context: Context) {
            Logger.info("ReportWeatherWorker", "cancel")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("SendWeatherWorker")
        }
    }

}
