package app.device.info

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import java.io.File

/**
 * Checks of values and questions to the device: notifications, settings screens, screen.
 */
object DeviceUtils {

    /**
     * Extra checks, for debugging.
     */
    @JvmField
    var verboseChecks = false

    // ========== checks ==========

    @JvmStatic
    fun equalsNullSafe(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun requireTrue(value: Boolean, message: String) {
        if (!value) throw IllegalStateException(message)
    }

    @JvmStatic
    fun requireFalse(value: Boolean, message: String) {
        if (value) throw IllegalStateException(message)
    }

    @JvmStatic
    fun <T> requireNonNull(value: T?, message: String): T {
        return value ?: throw IllegalStateException(message)
    }

    @JvmStatic
    fun requireNull(value: Any?, message: String) {
        if (value != null) throw IllegalStateException(message)
    }

    // ========== notifications ==========

    @JvmStatic
    fun areNotificationsEnabled2(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    @JvmStatic
    fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return areNotificationsEnabled2(context)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(channelId) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    // ========== settings screens ==========

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openLocationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // ========== screen and storage ==========

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Float {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimension(id) else 0f
    }

    @JvmStatic
    fun hasOnScreenNavigation(context: Context): Boolean {
        val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && context.resources.getBoolean(id)
    }

    @JvmStatic
    fun getCacheDirectory(context: Context): File = context.cacheDir
}
