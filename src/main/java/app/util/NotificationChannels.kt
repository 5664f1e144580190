/*
 * Registers a notification channel with the system's notification manager, setting a description
 * only when one is given.
 */
package app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Notification channels exist from Android 8 (API 26); before that createChannel does nothing.
 */
object NotificationChannels {
    @JvmStatic
    fun createChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        // NotificationChannel exists only from API 26, so older devices return before the class is
        // touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        if (description != null) {
            channel.description = description
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
