/*
 * Keeps one WidgetController per app widget id and drives their lifecycle. restore runs
 * restoreWidgets once, rebuilding controllers from the model's widget registry. It skips widgets
 * whose location info is not cached yet and purges ids that the AppWidgetManager no longer binds.
 * createWidgetController and onConfigFinished add controllers through registerController, which
 * also registers a refresh receiver on first use and emits the id on changeEvents. The receiver
 * routes each refresh broadcast to the controller named by its widget id extra.
 */
package tj

import app.widget.inspector.InspectorWidgetController
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.SparseArray
import androidx.core.content.ContextCompat
import widget.MiniWidgetController
import widget.NanoWidgetController
import app.util.DimenUtils2
import debug.DebugFlags
import app.device.info.DeviceUtils.requireNonNull
import app.location2.GeoIdUtils
import app.location2.LocationCache
import app.analytics.Analytics2
import app.analytics.Logger.ErrorLogger
import rs.core.event.FunctionSignal
import rs.core.print
import app.host.Host
import yo.widget.clockwidget.AlarmClockWidgetController
import app.analytics.Logger
import app.system.SystemContext
import app.widget.forecast.ForecastWidgetController
import yo.app.R
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo

class WidgetHost(private val context: Context) {
    /**
     * Keyed by app widget id; entries are put only by registerController and removed only by
     * removeController.
     */
    private val controllerMap = SparseArray<WidgetController?>()
    @JvmField
    var changeEvents = FunctionSignal()
    /**
     * Created on the first registerController call and reused afterwards; removeController leaves
     * it registered.
     */
    private var widgetReceiver: WidgetBroadcastReceiver? = null
    /**
     * Set only after restoreWidgets returns, so a restore that throws, for instance because the
     * host model is not loaded, is tried again on the next restore call.
     */
    var isRestored = false
        private set

    fun createController(
        context: Context,
        providerId: Int,
        info: WidgetInfo
    ): WidgetController {
        // Provider ids 5 and 6 both map to AlarmClockWidgetController; any id outside 1 to 6,
        // including -1, throws.
        return when (providerId) {
            1 -> MiniWidgetController(context, info)
            2 -> NanoWidgetController(context, info)
            3 -> ForecastWidgetController(context, info)
            4 -> InspectorWidgetController(context, info)
            5, 6 -> AlarmClockWidgetController(
                context,
                info
            )

            else -> throw RuntimeException("Unexpected widget provider id: $providerId")
        }
    }

    /**
     * Returns the first controller in ascending key order whose location model id is "#home", or
     * null when none matches; a null map value makes checkNotNull throw.
     */
    fun findHomeController(): WidgetController? {
        var count = controllerMap.size()
        for (i in 0 until count) {
            var key = controllerMap.keyAt(i)
            var controller = controllerMap[key]
            checkNotNull(controller)
            if ("#home".equals(controller.locationHolder.model.id)) {
                return controller
            }
        }
        return null
    }

    fun getController(widgetId: Int): WidgetController? {
        return controllerMap[widgetId]
    }

    /**
     * Builds a new list on each read, so changing it does not touch the map; null values are
     * skipped rather than failing.
     */
    val controllers: MutableList<WidgetController?>
        get() {
            var result: MutableList<WidgetController?> = ArrayList()
            var count = controllerMap.size()
            for (i in 0 until count) {
                var key = controllerMap.keyAt(i)
                var controller = controllerMap[key]
                if (controller == null) continue
                result.add(controller)
            }
            return result
        }

    /**
     * Providers 1, 4, 5 and 6 take their first and third values from dimension resources in
     * pixels, while 2 and 3 use fixed numbers; unlike createController, an unknown id throws
     * IllegalStateException.
     */
    fun getWidgetSize(providerId: Int): WidgetSizes {
        when (providerId) {
            1 -> {
                val width = DimenUtils2.dimenPixels(context, R.dimen.mini_widget_min_width)
                return WidgetSizes(width, 68, width, 68)
            }

            2 -> {
                return WidgetSizes(58, 68, 58, 68)
            }

            3 -> {
                return WidgetSizes(304, 153, 304, 153)
            }

            5 -> {
                val width = DimenUtils2.dimenPixels(context, R.dimen.clock_widget_min_width)
                return WidgetSizes(width, 145, width, 145)
            }

            4 -> {
                val width = DimenUtils2.dimenPixels(context, R.dimen.inspector_widget_min_width)
                return WidgetSizes(width, 145, width, 145)
            }

            6 -> {
                val width = DimenUtils2.dimenPixels(context, R.dimen.small_clock_widget_min_width)
                return WidgetSizes(width, 58, width, 58)
            }

            else -> {
                throw IllegalStateException("Unexpected widget provider id: $providerId")
            }
        }
    }

    /**
     * Saves the chosen location and controls flag for a widget and refreshes every live
     * controller. It also creates and starts the widget's own controller when it has none yet and
     * location info is cached.
     */
    fun onConfigFinished(providerId: Int, widgetId: Int, locationId: String, showControls: Boolean) {
        if (Logger.debugEnabled) {
            Logger.log("onWidgetConfigFinish(), widgetId=$widgetId, providerId=$providerId")
        }
        // An id that is empty once stripped fails with IllegalArgumentException before anything is
        // stored.
        require ("" != GeoIdUtils.requireStrippedId(locationId)) { "locationId is an empty string" }
        val model = Host.model
        val registry = model.widgetRegistry
        var info = registry.getWidgetInfo(widgetId)
        // Stays true only when the widget has no controller and no cached location info exists for
        // the resolved id; then the failure is logged and no controller is made.
        var resolvedControl = true
        if (info == null) {
            info = WidgetInfo(widgetId, providerId, locationId)
            registry.addWidgetInfo(info)
        }
        // Overwritten even for an existing entry, so reconfiguring moves the widget to the new
        // location.
        info.locationId = locationId
        info.setShowControls(showControls)
        YoModel.options.save()
        registry.markDirty()
        registry.notifyIfDirty()
        // Every other non-disposed controller reloads its location and redraws; the configured
        // widget is handled separately below.
        val n = controllerMap.size()
        for (i in 0 until n) {
            val id = controllerMap.keyAt(i)
            if (id == widgetId) continue
            val controller = controllerMap[id]
            checkNotNull(controller)
            if (controller.disposed) continue
            controller.updateLocationAndRefresh()
        }
        val controller = controllerMap[widgetId]
        if (controller != null) {
            controller.updateLocationAndRefresh()
        } else {
            val resolvedId = model.locationManager.resolveId(locationId)
            val locationInfo = LocationCache.findInfo(resolvedId)
            if (locationInfo != null) {
                resolvedControl = false
            }
            if (resolvedControl) {
                ErrorLogger.setCustomKey("locationId", locationId)
                ErrorLogger.setCustomKey("resolvedId", resolvedId)
                val exception = IllegalStateException("locationInfo missing")
                ErrorLogger.logException(exception)
                return
            }
            // Built with the application context and registered before start3, so the controller
            // is already in the map when it starts.
            val controller = createController(SystemContext.get().appContext, providerId, info)
            registerController(widgetId, controller)
            controller.start3()
        }
    }

    /**
     * The controller is in the map before the receiver is registered and before changeEvents
     * fires, so a refresh broadcast or a listener that looks up the id finds it.
     */
    private fun registerController(widgetId: Int, controller: WidgetController) {
        controllerMap.put(widgetId, controller)
        notifyChanged()
        registerReceiver()
        changeEvents.emit(widgetId)
    }

    fun refreshAll() {
        var controller: WidgetController?
        val n = controllerMap.size()
        for (i in 0 until n) {
            val id = controllerMap.keyAt(i)
            controller = controllerMap[id]
            checkNotNull(controller)
            if (controller.disposed) continue
            controller.updateLocationAndRefresh()
        }
    }

    fun restore() {
        if (isRestored) return
        restoreWidgets()
        isRestored = true
    }

    fun startWidgets() {
        val n = controllerMap.size()
        for (i in 0 until n) {
            val id = controllerMap.keyAt(i)
            val controller = controllerMap[id]
            checkNotNull(controller)
            if (controller.isStarted) continue
            controller.start3()
        }
    }

    /**
     * Only removes the map entry; the controller itself is not disposed here, and the receiver
     * stays registered because registerReceiver does nothing once one exists.
     */
    fun removeController(widgetId: Int) {
        controllerMap.remove(widgetId)
        notifyChanged()
        registerReceiver()
    }

    fun notifyChanged() {
    }

    /**
     * Returns null without registering anything when providerId is -1, when the widget already has
     * a controller, or when no location info is cached for its resolved location. A returned
     * controller is registered but not started, so the caller must call start3.
     */
    fun createWidgetController(context: Context, providerId: Int, widgetId: Int): WidgetController? {
        if (Logger.debugEnabled) {
            Logger.log("widgetCreated(), widgetId=$widgetId")
        }
        if (providerId == -1) {
            Logger.warn("WidgetHost.widgetCreated(), providerId is -1, skipped")
            return null
        }
        var controller = controllerMap[widgetId]
        if (controller != null) {
            Logger.warn("WidgetHost.widgetCreated(), widgetController already exists, widgetId=$widgetId, skipped")
            return null
        }
        val model = Host.model
        val widgetRegistry = model.widgetRegistry
        var info = widgetRegistry.getWidgetInfo(widgetId)
        if (info == null) {
            // A widget with no registry entry defaults to the "#home" location and is stored
            // before that location is resolved.
            info = WidgetInfo(widgetId, providerId, "#home")
            widgetRegistry.addWidgetInfo(info)
        }
        val resolvedId = model.locationManager.resolveId(info.locationId)
        val locationInfo = LocationCache.findInfo(resolvedId)
        if (locationInfo == null) {
            ErrorLogger.setCustomKey("resolvedId", resolvedId)
            val exception: Exception = IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo")
            ErrorLogger.logException(exception)
            // A download is requested for the missing info, but null is still returned, so the
            // controller must be created by a later call.
            if (resolvedId != null) {
                DownloadLocationInfoWorker.download2(resolvedId, "WidgetHost")
            }
            return null
        }
        controller = createController(context, providerId, info)
        registerController(widgetId, controller)
        return controller
    }

    /**
     * The main thread is started first; the method then throws if the host model is not loaded
     * yet.
     */
    private fun restoreWidgets() {
        val app = SystemContext.get()
        app.mainThread.start()
        val host = Host
        val model = host.model
        if (!host.isLoadFinished) {
            throw IllegalStateException("HostModel is not loaded yet")
        }
        val registry = model.widgetRegistry
        val locationManager = host.model.locationManager
        val infoList = registry.getWidgetInfos()
        if (Logger.debugEnabled) {
            print("Restoring widgets, size=" + infoList.size)
        }
        var params: MutableMap<String?, String?> = HashMap()
        // One map is reused for every analytics event, and its "value" entry is overwritten each
        // time.
        var have = !infoList.isEmpty()
        params.put("value", have.toString())
        var analytics = Analytics2
        analytics.logEvent("widgets_have", params)
        if (have) {
            params.put("value", registry.getIconSet())
            analytics.logEvent("widgets_icon_set", params)
        }
        var remove = ArrayList<Int>()
        val n = infoList.size
        for (i in 0 until n) {
            val info = infoList[i]
            // skip widgets whose resolved location has no location info yet
            val resolvedId = locationManager.resolveId(info.locationId)
            val locationInfo = LocationCache.findInfo(resolvedId)
            if (locationInfo == null) {
                ErrorLogger.setCustomKey("locationId", info.locationId)
                ErrorLogger.setCustomKey("resolvedId", resolvedId)
                val exception = IllegalStateException("location info missing, skipped, loading info...")
                ErrorLogger.logException(exception)
                if (resolvedId != null) {
                    DownloadLocationInfoWorker.download2(resolvedId, "WidgetHost")
                }
                continue
            }
            val providerId = info.providerId
            if (providerId == -1) continue
            val providerNames = ProviderNames
            val key = "value"
            // Names are looked up by provider id; with three names, for example, provider id 5 is
            // logged as "?".
            val value = if (providerId < providerNames.names().size) providerNames.names()[info.providerId] else "?"
            params.put(key, value)
            analytics.logEvent("widgets_provider", params)
            val appManager = AppWidgetManager.getInstance(context)
            // A widget id that the AppWidgetManager no longer knows is queued for removal from the
            // registry instead of being restored.
            val mayBeBound = appManager.getAppWidgetInfo(info.widgetId) != null
            if (Logger.debugEnabled) {
                Logger.log("restore widget, id=${info.widgetId}, bound=$mayBeBound, providerId=${info.providerId}")
            }
            if (!mayBeBound) {
                remove.add(info.widgetId)
                continue
            }
            var controller = getController(info.widgetId)
            // Widgets that are already registered are left as they are, so no id ever gets a
            // second controller here.
            if (controller != null) continue
            controller = createWidgetController(SystemContext.get().appContext, info.providerId, info.widgetId)
            controller?.start3()
        }
        // Purging happens after the loop, so the registry is not changed while its infos are being
        // iterated.
        val i1 = remove.size
        for (i in 0 until i1) {
            val widgetId = remove.get(i)
            registry.removeWidgetInfo(widgetId)
            print("widget purged, id=$widgetId")
        }
        // The registry is notified only when at least one widget was purged.
        if (remove.isEmpty()) {
            return
        }
        model.widgetRegistry.notifyIfDirty()
    }

    /**
     * An intent without extra_widget_id reads as -1 and is ignored; an id with no controller is
     * reported through DebugFlags.warn and dropped. Otherwise that widget refreshes its weather.
     */
    private fun dispatchIntent(intent: Intent) {
        var widgetId = intent.getIntExtra("extra_widget_id", -1)
        if (widgetId == -1) {
            return
        }
        val controller = controllerMap[widgetId]
        requireNonNull(controller, String.format("WidgetController NOT found for widgetId=%d", widgetId))
        if (controller == null) {
            DebugFlags.warn("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s", controllerMap.size(), widgetId, intent))
            return
        }
        controller.onRefreshWeather()
    }

    /**
     * Registers the one receiver for "yo.widget.ACTION_REFRESH" on the first call; later calls do
     * nothing.
     */
    private fun registerReceiver() {
        if (widgetReceiver == null) {
            widgetReceiver = WidgetBroadcastReceiver()
            var filter = IntentFilter("yo.widget.ACTION_REFRESH")
            // Not exported, so only broadcasts from this app reach the receiver.
            if (Build.VERSION.SDK_INT >= 26) context.registerReceiver(widgetReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else context.registerReceiver(widgetReceiver, filter)
            if (Logger.debugEnabled) {
                Logger.logTagged(TAG, "registerReceiver: receiver registered")
            }
        }
    }

    /**
     * An inner class, so each received broadcast goes straight to this host's dispatchIntent.
     */
    private inner class WidgetBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Logger.debugEnabled) {
                Logger.logFormat(TAG, "onReceive: intent=%s", intent)
            }
            dispatchIntent(intent)
        }
    }

    companion object {
        private const val TAG = "WidgetHost"
    }
}
