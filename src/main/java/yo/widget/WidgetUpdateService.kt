/*
 * A started-only service that refreshes every widget through the main widget controller on each
 * start command.
 */
package yo.widget

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.host.Host
import app.analytics.Logger

class WidgetUpdateService : Service() {

    /**
     * Returning null means clients cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.info("WidgetUpdateService.onStartCommand(), startId=$startId")
        Host.mainWidgetController.refreshAll()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        Logger.info("WidgetUpdateService.onDestroy()")
    }
}
