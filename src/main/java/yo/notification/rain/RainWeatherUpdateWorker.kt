/*
 * Rain-notification variant of the weather update worker. On start it marks the controller as
 * checking and hands the controller's viewController to the base class as the location. The base
 * class refreshes weather only when canCheckWeather passes. When the work ends, onWorkFinished
 * keeps isChecking true only for a retry result and schedules a new check after a failure.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.notify.getFutureOrNull
import app.host.Host
import androidx.work.WorkManager
import app.settings2.NotificationOptions
import app.system.AppBootstrap
import app.analytics.Logger
import yo.lib.mp.model.YoModel
import yo.notification.AbstractWeatherUpdateWorker

class RainWeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(TAG, appContext, workerParams) {

    private val controller: RainNotificationController by lazy { Host.instance.rainNotificationController }
    /**
     * Read once when the worker is constructed.
     */
    private var remoteConfig = YoModel.remoteConfig

    override fun onWorkFinished(future: ListenableFuture<ListenableWorker.Result>) {
        val cancelled = future.isCancelled
        val result = if (!cancelled) future.getFutureOrNull() else null
        Logger.info(TAG, "onFinished: cancelled=$cancelled, result=$result")

        // A retry means WorkManager will run this work again, so the controller stays marked as
        // checking until then.
        controller.isChecking = result == ListenableWorker.Result.retry()
        if (result == ListenableWorker.Result.retry()) return
        when (result) {
            // A cancelled future yields null, as when canCheckWeather returned false; nothing more
            // is done.
            null -> {}
            ListenableWorker.Result.failure() -> {
                controller.scheduleCheck()
            }
            else -> {}
        }
    }

    override fun onStartWork() {
        Logger.debug(TAG, "doOnStartWork")
        controller.isChecking = true
        val location = controller.viewController
        setLocation(location)
    }

    /**
     * Passes only if rain notifications are enabled outside testing, a check is due or test mode
     * is on, silence hours are not active, and the remote config flag allows weather requests;
     * each failing condition is logged.
     */
    private fun canCheckWeather(): Boolean {
        val rainNotificationEnabled = NotificationOptions.rain.isEnabled && !AppBootstrap.isTesting

        val isTimeForCheck = controller.isCheckDue() || controller.isTestMode()
        if (!rainNotificationEnabled || !isTimeForCheck) {
            Logger.info(
                TAG,
                "checkWeather: enabled=$rainNotificationEnabled, isTimeForCheck=$isTimeForCheck. Cancelling ..."
            )
            return false
        }

        val isSilenceTime = controller.isSilenceHours()
        if (isSilenceTime) {
            Logger.info(TAG, "checkWeather: isSilenceTime=$isSilenceTime. Cancelling ...")
            return false
        }

        val weatherRequestsAllowed = remoteConfig.getBoolean("rain_notification_checks_weather")
        if (!weatherRequestsAllowed) {
            Logger.info(TAG, "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
            return false
        }

        return true
    }

    override fun shouldCheckWeather(): Boolean {
        return canCheckWeather()
    }

    companion object {
        private const val TAG = "RainCheckWeatherUpdateWorker"

        fun cancel(context: Context) {
            Logger.info(TAG, "cancel")
            // Cancels the unique work named "rain_check".
            WorkManager.getInstance(context).cancelUniqueWork("rain_check")
        }

    }
}
