/*
 * Keeps the WorkManager weather-download works matched to what currently needs background weather.
 * validateWorks builds a map of wanted works keyed "location/request". The home location gets
 * works when the ongoing notification, the wallpaper or alert notifications need it, and each
 * widget location gets them as well. It then cancels any unfinished "weather_download" work that
 * is not among the wanted works' unique works, and enqueues each wanted work whose location is in
 * LocationCache. start runs one pass and then subscribes to notification, wallpaper, widget,
 * remote-config and options changes, and every one of these reruns the same pass.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.device.info.DeviceUtils
import app.host.Host
import app.location2.GeoIdUtils
import app.location2.LocationCache
import app.settings2.NotificationOptions
import device.DeviceInfo
import java.util.UUID
import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.print
import yo.lib.mp.model.YoModel

class WeatherDownloadWorksController {
    /**
     * Reset and recomputed by every full validateWorks pass and read through isHomeWorkActive; the
     * early return for a disabled controller leaves both flags at their previous values.
     */
    private var homeWidgetPresent = false
    private var forecastWidgetPresent = false
    /**
     * Starts true, so the first pass from start() schedules works before any remote config change
     * has been seen.
     */
    private var jobControllerEnabled = true
    private val ongoingNotificationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            print("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=${Host.shared.ongoingNotificationController?.wasStarting}")
            refresh()
        }
    }
    private val wallpaperListener: () -> Unit = {
        this.onWallpaperChange()
    }
    private val widgetListener: () -> Unit = {
        this.onWidgetChange()
    }
    private val remoteConfigListener: () -> Unit = {
        this.onRemoteConfigChange()
    }
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            refresh()
        }
    }

    private fun refresh() {
        validateWorks()
    }

    private fun onRemoteConfigChange() {
        // Worked example: aggressive download allowed and the remote boolean true gives false
        // (controller off); if either is false the controller stays on.
        jobControllerEnabled = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() && (YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed")))
        validateWorks()
    }

    private fun onWallpaperChange() {
        val host = Host.shared
        print("onWallpaperInstalledSwitch(), b=${host.hasActiveCount()}")
        validateWorks()
    }

    private fun onWidgetChange() {
        print("onWidgetInfosChange()")
        validateWorks()
    }

    private fun validateWorks() {
        val host = Host.shared
        val workManager = WorkManager.getInstance(host.context)
        val model = host.model!!
        val locationManager = model.locationManager
        // Each get() on this future blocks the calling thread until WorkManager answers; the same
        // future is read again in the cancel loop below.
        val futureWorks = workManager.getWorkInfosByTag("weather_download")
        if (!jobControllerEnabled) {
            // job controller disabled: cancel the running works
            for (info in futureWorks.get()) {
                // Only works that are RUNNING are cancelled here; enqueued works stay scheduled
                // while the controller is off.
                if (info.state == WorkInfo.State.RUNNING) {
                    workManager.cancelWorkById(info.id)
                }
            }
            return
        }

        val weatherRequests = HashMap<String, WorkKey>()
        val haveOngoingNotification = host.ongoingNotificationController?.wasStarting ?: false
        print("WeatherDownloadWorksController.validateWorks(), haveOngoingNotification=$haveOngoingNotification")

        val wallpaperInstalled = host.hasActiveCount()
        val alertsNotification = NotificationOptions.alerts.isEnabled && !DeviceInfo.instance.isTablet

        // default weather needed for home location
        homeWidgetPresent = false
        forecastWidgetPresent = false
        if (haveOngoingNotification || wallpaperInstalled || alertsNotification) {
            // Priority is wallpaper, then notification, then alerts; for example, wallpaper
            // installed plus alerts enabled gives "wallpaper" as the client item.
            val clientItem = if (wallpaperInstalled) {
                "wallpaper"
            } else {
                if (haveOngoingNotification) {
                    "notification"
                } else {
                    "alertsNotification"
                }
            }
            homeWidgetPresent = true
            val key = WorkKey("#home", "current", clientItem)
            // Stored under WorkKey.key so that the widget loop's hand-built "$locationId/current"
            // strings look up the same entries.
            weatherRequests[key.key] = key
            if (NotificationOptions.enableForecast) {
                forecastWidgetPresent = true
                val key = WorkKey("#home", "forecast", clientItem)
                weatherRequests[key.key] = key
            }
        }

        // weather needed for the widget locations
        var i = 0
        val wItems = model.widgetRegistry.getWidgetInfos()
        val n = wItems.size
        while (i < n) {
            val info = wItems[i]
            var isHome = false
            if (info.locationId == "#home") {
                homeWidgetPresent = true
                isHome = true
            }
            val locationId = GeoIdUtils.normalizeId(info.locationId)

            var key = "$locationId/current"
            // Fills only keys still absent, so an entry made by the home block keeps its client
            // item instead of becoming "widget".
            if (weatherRequests[key] == null) {
                weatherRequests[key] = WorkKey(locationId, "current", "widget")
            }

            // Only these two provider ids ask for a forecast; a "#home" widget with provider 3
            // adds current and forecast entries and sets both home flags.
            if (info.providerId == 3 || info.providerId == 6) {
                if (isHome) {
                    forecastWidgetPresent = true
                }
                key = "$locationId/forecast"
                if (weatherRequests[key] == null) {
                    weatherRequests[key] = WorkKey(locationId, "forecast", "widget")
                }
            }
            i++
        }

        // Ids of works already registered under the unique names of wanted keys; the cancel loop
        // keeps these and removes every other unfinished tagged work.
        val existingFutureIds = HashSet<UUID>()

        for (workKey in weatherRequests.entries) {
            val key = workKey.value
            val future = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.buildWorkName(key.abstractLocationId, key.requestId))
            for (info in future.get()) {
                existingFutureIds.add(info.id)
            }
        }

        // cancel extra works
        for (info in futureWorks.get()) {
            if (existingFutureIds.contains(info.id)) {
                continue
            }
            if (info.state.isFinished) {
                continue
            }
            workManager.cancelWorkById(info.id)
            print("work cancelled $info")
        }

        // Every wanted work whose location is known is enqueued; unwanted works were cancelled
        // above.
        if (weatherRequests.isNotEmpty()) {
            for (workKey in weatherRequests.entries) {
                val key = workKey.value
                // The concrete id is only used for the cache lookup; the work itself is enqueued
                // under the abstract id.
                val resolvedId = locationManager.resolveId(key.abstractLocationId)
                val lInfo = LocationCache.findInfo(resolvedId)
                if (lInfo == null) {
                    Logger.warn("locationId", key.abstractLocationId)
                    Logger.warn("clientItem", key.clientItem)
                    Logger.warn("requestId", key.requestId)
                    Logger.logException((IllegalStateException("info not found, background download skipped")))
                    continue
                }
                WeatherDownloadWorker.enqueue(key.abstractLocationId, key.requestId, key.clientItem)
            }
        }
    }

    /**
     * The first pass runs before any listener is attached, so works reflect the current state even
     * if no change event ever fires.
     */
    fun start() {
        print("WeatherDownloadWorksController.start()")
        validateWorks()

        val host = Host.shared
        val model = host.model!!
        host.ongoingNotificationController?.stateChangeSignal?.addListenerNow(ongoingNotificationListener)
        host.activeEvent.connectAction(wallpaperListener)
        model.widgetRegistry.changeEvent.connectAction(widgetListener)
        YoModel.remoteConfig.onChange.connectAction(remoteConfigListener)
        YoModel.options.onChange.add(::refresh)
    }

    fun isHomeWorkActive(): Boolean {
        return homeWidgetPresent
    }

    fun isForecastWorkActive(): Boolean {
        return forecastWidgetPresent
    }

    /**
     * key must keep the "location/request" format that validateWorks also builds by hand.
     */
    private class WorkKey(var abstractLocationId: String, var requestId: String, var clientItem: String) {
        val key: String get() = "${abstractLocationId}/${requestId}"
    }
}
