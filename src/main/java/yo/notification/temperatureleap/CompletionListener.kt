package yo.notification.temperatureleap

import app.analytics.Logger

/**
 * Runs when the temperature leap NotificationWorker's future is done, whatever its outcome.
 */
internal class CompletionListener : Runnable {
    override fun run() {
        Logger.info("temperatureleap.NotificationWorker", "done")
    }
}
