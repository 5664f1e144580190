/*
 * Supplies the temperature leap parts of a shared weather update worker: which location to update,
 * whether a check may run, and what follows when the work ends. All three go through the host's
 * temperature leap controller, which is fetched lazily on first use.
 */
package yo.notification.temperatureleap

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.forecast2.TemperatureLeapNotificationController
import app.host.Host
import app.notify.getFutureOrNull
import app.analytics.Logger
import yo.notification.AbstractWeatherUpdateWorker

internal class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker(tag, appContext, workerParams) {
    private val myWeatherRepository: TemperatureLeapNotificationController by lazy { Host.shared.temperatureLeapNotificationController }

    override fun onWorkFinished(future: ListenableFuture<ListenableWorker.Result>) {
        val cancelled = future.isCancelled()
        // A cancelled future yields a null result, which is not success, so a cancelled run still
        // schedules the next check.
        val result = if (cancelled) null else future.getFutureOrNull() as ListenableWorker.Result?
        Logger.info(tag, "onFinished: cancelled=" + cancelled + ", result=" + result)
        // A retry result means WorkManager will run this work again, so no extra check is
        // scheduled.
        if (result == ListenableWorker.Result.retry()) {
            return
        }
        // Failure or a null result schedules the next check; on success nothing is scheduled here.
        if (result != ListenableWorker.Result.success()) {
            myWeatherRepository.scheduleNextCheck()
        }
    }

    override fun onStartWork() {
        Logger.debug(tag, "doOnStartWork")
        setLocation(myWeatherRepository.notificationModel)
    }

    override fun shouldCheckWeather(): Boolean {
        return myWeatherRepository.isCheckAllowed()
    }

    companion object {
        private val tag = "TemperatureLeapCheckWeatherUpdateWorker"
    }
}
