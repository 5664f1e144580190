/*
 * Decides whether the ongoing notification is driven by a foreground OngoingNotificationService or
 * by running the geo controller directly, and keeps that choice in step with app events. Every
 * public entry point funnels into updateServiceState with a permissionGranted flag and a reason
 * string. That method works out whether the notification is wanted and whether the service may
 * launch. It then either reconciles a running service through applyServiceState or starts the
 * service or the standalone controller. serviceRunning records what startService and stopService
 * last did, and stateChangeSignal fires whenever the wanted state kept in wasStarting flips.
 */
package yo.host.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.host.Host
import app.system.AppBootstrap
import app.analytics.Logger
import app.system.SystemContext
import app.weather.CurrentWeather
import app.weather.ForecastWeather
import exceptions.isServiceStartNotAllowed
import app.launch.LaunchCallback
import app.device.info.DeviceUtils.areNotificationsEnabled2
import platform.AppContext
import app.settings2.NotificationOptions
import app.analytics.Logger.ErrorLogger
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel

class OngoingNotificationController : LaunchCallback() {
    /**
     * Holds the last computed isStarting; updates compare against it, so stateChangeSignal fires
     * only on a change. A refused boot start resets it to false.
     */
    var wasStarting = false
        private set
    /**
     * Set before the start intent is sent, and cleared by stopService or by a refused start; it
     * stops startService and stopService from repeating.
     */
    var serviceRunning = false
        private set
    /**
     * Once onServiceStartFailed sets it, nothing in this class resets it. From then on only the
     * SDK-version clauses of canLaunchService can allow the service.
     */
    private var serviceStartFailed = false

    @JvmField
    val stateChangeSignal = FunctionSignal()

    /**
     * Updates only after the cached weather load finishes, or at once if the geo controller is not
     * started, and passes permissionGranted true.
     */
    override fun onActivityStart() {
        print("OngoingNotifications", "onActivityStart()")
        loadWeatherFromCache2 {
            updateServiceState(true, "activity")
        }
    }

    fun onOptionsLoaded() {
        updateServiceState(true, "options")
    }

    fun onOptionsChanged() {
        onOptionsLoaded()
    }

    fun onWeatherDownloadWorkerSuccess2() {
        print("onWeatherDownloadWorkerSuccess()")
    }

    /**
     * Re-evaluates with permissionGranted false, which on API 31 and above makes canLaunchService
     * false.
     */
    fun onServiceStartFailed() {
        serviceStartFailed = true
        updateServiceState(false, "serviceStartFailedUnexpectedly")
    }


    /**
     * Reached from the alarm set by OngoingNotificationServiceReceiver.scheduleAlarm; the "alarm"
     * reason selects the guarded start path in startServiceForReason.
     */
    fun onStartServiceAlarm() {
        print("OngoingNotifications", "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }

    fun onPermissionGranted() {
        updateServiceState(true, "permission")
    }

    /**
     * Passes permissionGranted false, so on API 31 and above a service that isn't running is not
     * launched from here. Instead the code either waits for the model and re-runs, or drives the
     * standalone controller.
     */
    fun onHostStart2() {
        print ("OngoingNotifications", "onHostStart()")
        updateServiceState(false, "host")
    }

    fun onBootCompleted2() {
        print("OngoingNotifications", "onBootCompleted()")
        updateServiceState(true, "boot")
    }

    /**
     * Loads current and, if enabled, forecast weather from the cache, then invokes the callback.
     */
    private fun loadWeatherFromCache2(callback: () -> Unit) {
        print("loadWeatherFromCache()")
        val geoController = Host.shared.geoController
        // Throws IllegalStateException if the host has no geo controller yet.
        checkNotNull(geoController)
        if (!geoController.started) {
            callback()
            return
        }
        val location = geoController.model.model
        val task = CompositeTask()
        task.add(CurrentWeather.CacheRecordLoadTask(location.weather.currentWeather));
        // The forecast load is added only when NotificationOptions.enableForecast is set; the
        // callback runs when the composite task finishes.
        if (NotificationOptions.enableForecast) task.add(ForecastWeather.ForecastLoadTask(location.weather.forecast));
        task.setOnFinishCallbackFun {
            print("Weather loaded from cache")
            callback()
        }
        task.start()
    }

    private fun startServiceForReason(reason: String) {
        val context = AppContext.instance.context
        // Only boot and alarm reasons on API 31 and above take the try/catch path; every other
        // case calls startService directly.
        val isBootOrAlarmPath = reason == "boot" || reason == "alarm"
        if (Build.VERSION.SDK_INT >= 31 && isBootOrAlarmPath) {
            Logger.debug("OngoingNotifications", "starting service, bootOrAlarm")
            try {
                // Starting a foreground service from the background may be refused with an IllegalStateException.
                startService()
                // Alarm starts are logged as RuntimeExceptions on success and on failure, so each
                // outcome appears in the error log.
                if (reason == "alarm") ErrorLogger.logException(RuntimeException("Successfully started service from alarm"))
            } catch (e: IllegalStateException) {
                severe(e)
                if (reason == "alarm") ErrorLogger.logException(RuntimeException("Problem starting service from alarm"))
                else {
                    ErrorLogger.logException(e)
                    // Only a boot start reaches here. If the refusal is the not-allowed kind, an
                    // exact alarm retries about a second later through onStartServiceAlarm.
                    if (e.isServiceStartNotAllowed()) OngoingNotificationServiceReceiver.Companion.scheduleAlarm(context)
                }
                // startService had already set serviceRunning to true before the refused call, so
                // both flags are reset to show that nothing is running.
                wasStarting = false
                serviceRunning = false
                return
            }
        } else {
            Logger.debug("OngoingNotifications", "starting service, regular")
            startService()
        }
    }

    /**
     * @param reason user's activity, host loaded, options loaded, user granted permission, and so on
     */
    private fun updateServiceState(permissionGranted: Boolean, reason: String) {
        val host =  Host.shared
        val controller = host.geoController
        checkNotNull(controller)
        // The notification is wanted when the system context is alive, options are either not
        // loaded yet or have notifications enabled, bootstrap had no error and the system allows
        // notifications.
        val isStarting =
            !SystemContext.isDisposed && (!YoModel.options.isLoaded || NotificationOptions.enable
                    ) && AppBootstrap.lastError == null && areNotificationsEnabled2(AppContext.instance.context)
        val sdkVersion = android.os.Build.VERSION.SDK_INT
        print("OngoingNotifications", "updateServiceState: reason=$reason, isStarting=$isStarting, optionsLoaded=${YoModel.options.isLoaded}, isLastServiceStartUnexpectedFailure=$serviceStartFailed, isInForeground=$permissionGranted")
        val context = AppContext.instance.context

        // && binds tighter than ||. API 30 and below may always launch, and API 31 to 33 need
        // permissionGranted. Later versions also need no earlier start failure, background
        // location, and either coarse or fine location. Example: API 34 with permissionGranted
        // true, background and fine location granted and no failure gives true; API 32 with
        // permissionGranted false gives false.
        val canLaunchService =
            sdkVersion <= 30 ||
                    sdkVersion <= 33 && permissionGranted ||
                    !serviceStartFailed && permissionGranted && ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    )

        if (serviceRunning) {
            applyServiceState(isStarting, reason)
            // The signal fires only when the wanted state changes, for example from true to false
            // after notifications are turned off.
            if (wasStarting != isStarting) {
                wasStarting = isStarting
                stateChangeSignal(null)
            }

        } else {
            // The whole update is retried with the same arguments once the host model has loaded,
            // and nothing below runs for now.
            if (!canLaunchService && !host.isLoadFinished) {
                host.loadModelAsync {
                    this.updateServiceState(permissionGranted, reason)
                }
                return
            }

            check(!serviceRunning)
            // When the service may launch but is not wanted, nothing is started or stopped here.
            if (canLaunchService) {
                print("canLaunchService, b=${isStarting}")
                if (isStarting) {
                    // A running standalone controller is stopped before the service is started.
                    if (controller.started) controller.stop2()
                    startServiceForReason(reason)
                }
            } else {
                updateStandalone2(isStarting)
            }
            if (wasStarting != isStarting) {
                wasStarting = isStarting
                stateChangeSignal(null)
            }
        }
    }

    /**
     * Called only while serviceRunning is true, so equal values mean the service stays up and a
     * started controller just refreshes its notification. When they differ and isStarting is
     * false, the controller and the service are stopped.
     */
    private fun applyServiceState(isStarting: Boolean, reason: String) {
        if (serviceRunning == isStarting) {
            if (isStarting) {
                val geoController = Host.shared.geoController
                checkNotNull(geoController)
                if (geoController.started) {
                    geoController.refreshNotification()
                } else {
                    ErrorLogger.warn("Controller is NOT running unexpectedly, while the service is up. Try to restart the controller. Otherwise notification is stuck with no updates.")
                    // The restart happens after the model loads, and only if by then the service
                    // is still running and the controller is still stopped.
                    Host.getInstance().loadModelAsync {
                        if (serviceRunning && !geoController.started) {
                            geoController.start7()
                        }
                    }
                }

            }
        } else {
            if (isStarting) {
                startServiceForReason(reason)
            } else {
                val geoController = Host.shared.geoController
                // This lookup tolerates null, so the service is stopped even without a controller.
                if (geoController != null && geoController.started) geoController.stop2()
                stopService()
            }
        }
    }

    /**
     * Starts/stops controller directly without using foreground service.
     * @param b false to stop
     */
    private fun updateStandalone2(b: Boolean) {
        val controller = Host.shared.geoController
        checkNotNull(controller)
        print("updateStandalone(), b="+b+", controller.isRunning="+controller.started)

        // If the controller is already in the wanted state, a running one refreshes its
        // notification and a stopped one is left alone.
        if (controller.started == b) {
            if (b) controller.refreshNotification()
            return
        }
        if (b) controller.start7() else controller.stop2()
    }

    /**
     * Setting serviceRunning first makes repeated calls return early. If
     * OngoingNotificationService.running is already true, no intent is sent. ContextCompat uses
     * the foreground start on API 26 and above.
     */
    private fun startService() {
        if (serviceRunning) return
        serviceRunning = true
        val context = AppContext.instance.context
        if (OngoingNotificationService.running){
            print("OngoingNotifications", "OngoingNotificationService is already running")
            return
        }
        ContextCompat.startForegroundService(context, Intent(context, OngoingNotificationService::class.java))
    }

    /**
     * Logs on every call, but sends the stop intent only when serviceRunning was true.
     */
    private fun stopService() {
        Logger.info("OngoingNotifications", "stopping service")
        if (!serviceRunning) return
        serviceRunning = false
        val context = AppContext.instance.context
        context.stopService(Intent(context, OngoingNotificationService::class.java))
    }
}
