/*
 * Receives the exact alarm that retries starting the ongoing notification service and forwards it
 * to the host's OngoingNotificationController. scheduleAlarm builds an explicit broadcast for this
 * receiver with the START action and schedules it about one second ahead. onReceive ignores null
 * intents and other actions, and does nothing if the host has no controller.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.host.Host
import app.util.AlarmScheduler
import app.util.PendingIntents
import rs.core.print

class OngoingNotificationServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        print ("OngoingNotificationServiceReceiver", "onReceive: $intent")
        if (intent == null) return
        when (intent.action) {
            START -> {
                Host.shared.ongoingNotificationController?.onStartServiceAlarm()
            }
        }
    }

    companion object {
        private const val START = "yo.host.service.START"

        /**
         * Returns without scheduling when exact alarms are not permitted; the trigger time is the
         * current wall-clock time plus 1000 ms.
         */
        fun scheduleAlarm(context: Context) {
            val canSchedule = AlarmScheduler.canScheduleExactAlarms(context)
            print("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canSchedule")
            if (!canSchedule) return
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            intent.setPackage(context.packageName)
            intent.setAction(START)
            val pendingIntent = PendingIntents.getBroadcast2(
                context,
                42,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            AlarmScheduler.scheduleExact(
                context,
                System.currentTimeMillis() + 1000,
                pendingIntent
            )
        }
    }
}
