/*
 * Receives app widget broadcasts and routes them to the per-widget controllers kept in
 * Host.mainWidgetController. Each framework callback hands its work to Host.loadModelAsync instead
 * of acting inline, so the handle methods run after the model load rather than inside the
 * broadcast call. Update creates or starts a controller for each id, and delete unregisters and
 * disposes them and drops their stored info. Option changes go to the matching controller, and
 * other intents reach a controller only when its location info is cached.
 */
package tj

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.analytics.Logger.ErrorLogger
import platform.ExecutionMode
import app.host.Host
import app.location2.LocationCache
import app.analytics.Logger
import app.system.SystemContext
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel

/**
 * Base class for the app's widget providers; callbacks are handled once the host is ready.
 */
abstract class WidgetProvider protected constructor(private val providerId: Int) : AppWidgetProvider() {

    /**
     * The message is built only when logging is enabled.
     */
    init {
        if (Logger.enabled) Logger.log("WidgetProvider(), providerId=$providerId")
    }

    private fun onReceiveAfterHostReady(context: Context, intent: Intent) {
        val widgetControllers = Host.mainWidgetController
        // Intents without extras are ignored; a missing EXTRA_APPWIDGET_ID reads as 0 from getInt.
        val extras = intent.extras ?: return
        val widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
        // The remove action is matched ignoring case and goes to onDeleted, which defers once more
        // through loadModelAsync before deleting.
        if ("yo.widget.ACTION_REMOVE_WIDGET".equals(intent.action, ignoreCase = true)) {
            onDeleted(context, intArrayOf(widgetId))
            return
        }
        val widgetController = widgetControllers.getController(widgetId)
        Logger.log("WidgetProvider.onReceiveAfterHostReady(), widgetId=$widgetId, widgetController=$widgetController")

        // With no controller registered for this id there is nothing to deliver the intent to.
        if (widgetController == null) return
        val resolvedId = widgetController.locationHolder.location.getResolvedId()
        // Without cached location info the intent is not delivered: the gap is recorded as a
        // non-fatal error with the id as a custom key, a download is requested, and this intent is
        // not replayed later.
        if (LocationCache.findInfo(resolvedId) == null) {
            ErrorLogger.setCustomKey("resolvedId", resolvedId)
            ErrorLogger.recordException(IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"))
            if (resolvedId != null) {
                // The download needs a non-null id, so a null resolved id is only logged.
                DownloadLocationInfoWorker.download2(resolvedId, "WidgetProvider")
            }
            return
        }

        // Only reached when a controller exists and its location info is cached.
        widgetController.onNewIntent(intent)
    }

    fun handleOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        val controller = Host.mainWidgetController
        // Option changes that arrive before restore are dropped, unlike handleUpdate, which forces
        // a restore.
        if (!controller.isRestored) {
            return
        }
        // Absent keys read as 0; these four values are only logged, and the controller receives
        // the whole bundle.
        val minWidth = newOptions.getInt("appWidgetMinWidth")
        val maxWidth = newOptions.getInt("appWidgetMaxWidth")
        val minHeight = newOptions.getInt("appWidgetMinHeight")
        val maxHeight = newOptions.getInt("appWidgetMaxHeight")
        val metrics = context.resources.displayMetrics
        if (Logger.enabled) {
            Logger.log("onAppWidgetOptionsChanged(), minWidth=$minWidth, maxWidth=$maxWidth, minHeight=$minHeight, maxHeight=$maxHeight, density=${metrics.density}")
        }
        val widgetController = controller.getController(appWidgetId)
        widgetController?.onAppWidgetOptionsChanged(newOptions)
    }

    /**
     * For each id, the controller is removed from the registry, disposed, its stored info is
     * dropped, and orientation callbacks are unregistered. An id without a controller is skipped.
     */
    fun handleDeleted(context: Context, appWidgetIds: IntArray) {
        if (Logger.enabled) Logger.log("WidgetProvider.onDeleted()")
        // Info removals are collected for all ids and announced once after the loop.
        val infos = Host.model.widgetInfos
        for (id in appWidgetIds) {
            if (Logger.enabled) Logger.log("widget deleted, id=$id")
            val widgetControllers = Host.mainWidgetController
            val widgetController = widgetControllers.getController(id)
            if (widgetController == null) {
                Logger.warn("WidgetProvider.onDeleted(), widgetController not found for id=$id, skipped")
                continue
            }

            // The controller is taken out of the registry before dispose, so later lookups for
            // this id find nothing.
            widgetControllers.removeController(id)
            widgetController.dispose()
            infos.removeWidgetInfo(id)
            // Only controllers that implement the listener interface are unregistered from
            // orientation callbacks.
            if (widgetController is Host.OrientationListener) {
                Host.getInstance().removeOrientationListener(widgetController)
            }
        }

        // Runs even when every id was skipped, so one notify and one options save cover the whole
        // batch.
        infos.notifyIfDirty()
        YoModel.options.save()
    }

    fun handleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val widgetControllers = Host.mainWidgetController
        // Host restores the widgets a main-thread turn after the load; an update that comes first
        // (the process started for it) restores them now rather than being dropped.
        if (!widgetControllers.isRestored) {
            widgetControllers.restore()
        }
        if (Logger.enabled) Logger.log("WidgetProvider.onUpdateAfterHostReady(), Host=${Host.getInstance()}, appWidgetIds.length=${appWidgetIds.size}")
        for (i in appWidgetIds.indices) {
            val id = appWidgetIds[i]
            var widgetController = widgetControllers.getController(id)
            if (widgetController == null) {
                // A missing controller is created from the app context, not the receiver's
                // context, under this provider's id.
                widgetController = widgetControllers.createWidgetController(SystemContext.initializer.getInstance().appContext, providerId, id)
                if (widgetController == null) {
                    Logger.log("widgetController is null, skipped")
                    // Only this id is skipped; later ids and notifyIfDirty still run.
                    continue
                }
            }
            // A started controller is only asked to update, so start3 is not called twice for the
            // same controller.
            if (widgetController.isStarted) {
                widgetController.requestUpdate()
            } else {
                widgetController.start3()
                if (Logger.enabled) Logger.log("WidgetProvider.onUpdate(), widgetId=$id")
            }
        }

        Host.model.widgetInfos.notifyIfDirty()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // The ids array is captured as given and deleted only after the model load calls back.
        Host.loadModelAsync(ExecutionMode { handleDeleted(context, appWidgetIds) })
    }

    /**
     * No work is done here; per-widget cleanup happens in handleDeleted.
     */
    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {}
    override fun onReceive(context: Context, intent: Intent) {
        if (Logger.enabled) Logger.logFormat("WidgetProvider", "onReceive: %s", intent)
        // super dispatches standard widget actions to the overridden callbacks, which defer
        // themselves; the host-ready handler below then also runs for those same intents.
        super.onReceive(context, intent)
        Host.loadModelAsync { onReceiveAfterHostReady(context, intent) }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Host.loadModelAsync(ExecutionMode { handleUpdate(context, appWidgetManager, appWidgetIds) })
    }

    /**
     * Deferred like the others; handleOptionsChanged then ignores it if widgets are not yet
     * restored.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Host.loadModelAsync(ExecutionMode { handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions) })
    }

    companion object {
        val layoutNames: Array<String> = arrayOf("empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small")
    }
}
