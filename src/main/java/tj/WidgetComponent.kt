/*
 * Lifecycle skeleton for one widget component: the public start, stop and update calls forward to
 * the subclass hooks, and start sets the started flag before its hook runs.
 */
package tj

import android.widget.RemoteViews
import yo.widget.WidgetController

/**
 * Base class for a widget component
 */
abstract class WidgetComponent(protected var host: WidgetController) {
    protected var started = false

    fun start() {
        started = true
        onStart()
    }

    fun stop() {
        onStop()
    }

    fun update(views: RemoteViews) {
        onUpdate(views)
    }

    protected abstract fun onUpdate(views: RemoteViews)
    protected abstract fun onStart()
    protected abstract fun onStop()
}
