package yo.notification.temperatureleap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.analytics.Logger
import app.host.Host

/**
 * Receives the daily temperature leap check alarm and hands it to the controller, which enqueues
 * the weather update and notification workers.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.info("TemperatureLeapCheckAlarmReceiver", "onReceive")
        Host.shared.loadModelAsync {
            Host.shared.temperatureLeapNotificationController.onAlarm()
        }
    }
}
