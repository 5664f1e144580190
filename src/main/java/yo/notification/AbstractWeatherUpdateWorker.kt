/*
 * Runs a WorkManager job that refreshes one location's current weather and forecast. startWork
 * waits for the host model to load, stores the completer, lets the subclass run onStartWork (where
 * it can call setLocation), then posts doCheckWeather to the host. doCheckWeather either cancels
 * the future when shouldCheckWeather returns false or starts a composite of two load tasks, whose
 * finish signal completes the future with success or retry. Whenever the future completes,
 * including cancellation from outside, cancelAndFinish runs on the handler executor, stops
 * unfinished tasks and passes the future to onWorkFinished.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.device.info.DeviceUtils
import app.host.Host
import app.location2.Location3 as Location
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import app.analytics.Logger
import app.weather2.ForecastLoadTask
import yo.host.worker.HandlerExecutor

abstract class AbstractWeatherUpdateWorker(private val myLogTag: String, appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    private var location: Location? = null
    /**
     * Assigned inside the loadModelAsync callback, so doCheckWeather and the finish listener may
     * only run after that callback.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    private var tasks: CompositeTask? = null

    protected fun setLocation(location: Location?) {
        this.location = location
    }

    protected open fun shouldCheckWeather(): Boolean {
        return true
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val inputData = inputData
        val reason = if (inputData.getString("reason") != null) inputData.getString("reason") else "Unknown"
        Logger.info(myLogTag, "startWork: reason=%s", reason as Any)
        val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            Host.instance.loadModelAsync {
                myCompleter = completer
                // Runs once the model (and the subclass's controller) is there, before the check,
                // so subclasses can call setLocation here and doCheckWeather sees it.
                onStartWork()
                // The location is selected on a later main-thread turn (Location3.selectById).
                Host.instance.post { doCheckWeather() }
            }
        }
        // Fires on every completion of the future, whether set, cancelled by shouldCheckWeather or
        // cancelled by WorkManager.
        future.addListener({
            cancelAndFinish(future)
        }, HandlerExecutor.getInstance())
        return future
    }

    protected abstract fun onStartWork()

    protected abstract fun onWorkFinished(future: ListenableFuture<ListenableWorker.Result>)

    private fun doCheckWeather() {
        Logger.debug(myLogTag, "checkWeather")
        // A worker runs at most one composite; a second check while tasks is set is reported.
        DeviceUtils.requireNull(tasks, "Ouch!")
        if (!shouldCheckWeather()) {
            myCompleter.setCancelled()
            return
        }
        DeviceUtils.requireNonNull(location, "Location null")
        if (location == null) {
            return
        }
        val weather = location!!.weather
        val current = weather.current
        val forecast = weather.forecast
        val composite = CompositeTask()
        val currentRequest = current.createRequest()
        currentRequest.setFresh(false)
        composite.add(ForecastLoadTask(currentRequest), false, "successive")
        val forecastLoadRequest = forecast.createLoadRequest()
        forecastLoadRequest.setFresh(false)
        composite.add(ForecastLoadTask(forecastLoadRequest), false, "successive")
        tasks = composite
        composite.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                var result = ListenableWorker.Result.success()
                // If either load task did not succeed, retry asks WorkManager to run the work
                // again later.
                if (!composite.isSuccess) {
                    result = ListenableWorker.Result.retry()
                }
                myCompleter.set(result)
            }
        })
        composite.start()
    }

    private fun cancelAndFinish(future: ListenableFuture<ListenableWorker.Result>) {
        val composite = tasks
        if (composite != null) {
            // True only when the future ended before the composite did, for example on
            // cancellation; the finish listener is detached first so the cancelled composite does
            // not set the completer.
            if (!composite.isFinished) {
                composite.onFinishSignal.clear3()
                composite.cancel()
                tasks = null
            }
        }
        // Called for every completion, with or without a composite.
        onWorkFinished(future)
    }

    companion object

}
