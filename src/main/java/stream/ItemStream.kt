package stream

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent

/**
 * The app's widgets placed on the home screen, as the widget settings screen sees them: reload
 * asks each of the app's widget providers to update its widgets, so they show the settings just
 * saved. Nothing is sent once disposed.
 */
class ItemStream(private var activity: Activity?) {

    fun reload() {
        val activity = activity ?: return
        val manager = AppWidgetManager.getInstance(activity) ?: return
        for (info in manager.getInstalledProviders()) {
            val provider: ComponentName = info.provider
            if (provider.packageName != activity.packageName) continue
            val ids = manager.getAppWidgetIds(provider)
            if (ids.isEmpty()) continue
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.component = provider
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            activity.sendBroadcast(intent)
        }
    }

    fun dispose() {
        activity = null
    }
}
