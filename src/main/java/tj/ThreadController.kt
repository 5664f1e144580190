package tj

import android.widget.RemoteViews
import yo.widget.WidgetController

/**
 * A helper that keeps part of a widget's views current while it is started.
 */
abstract class ThreadController(protected val host: WidgetController) {

    fun start() {
        subscribe()
    }

    fun release() {
        unsubscribe()
    }

    fun bindClock(views: RemoteViews?) {
        refreshViews(views)
    }

    protected abstract fun subscribe()
    protected abstract fun unsubscribe()
    protected abstract fun refreshViews(views: RemoteViews?)
}
