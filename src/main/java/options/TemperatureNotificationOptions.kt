package options

import app.settings2.NotificationOptions
import buildinfo.BuildInfo

/** The temperature (ongoing) notification's switch in the notification options. */
object TemperatureNotificationOptions {
    @JvmStatic
    fun isSupported(): Boolean {
        return BuildInfo.isOngoingNotificationSupported()
    }

    @JvmStatic
    val option: NotificationOptions.TemperatureOptions
        get() = NotificationOptions.temperature
}
