package app.device.info

import android.app.NotificationManager
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.InputStream
import platform.AppContext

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

    /**
     * Posting a notification needs the runtime notification permission (Android 13 and later);
     * such notifications are posted as the summary of their own group.
     */
    @JvmStatic
    fun needsSpecialPermission(): Boolean = Build.VERSION.SDK_INT >= 33

    @JvmStatic
    fun equalsNullSafe(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun readInputStream(stream: java.io.InputStream): String = stream.bufferedReader().use { it.readText() }

    @JvmStatic
    /** A debug build's assertion: callers handle the failed case themselves in a release build. */
    fun requireTrue(value: Boolean, message: String) {
        if (!value && debug.DebugFlags.isDebug) throw IllegalStateException(message)
    }

    @JvmStatic
    fun requireFalse(value: Boolean, message: String) {
        if (value && debug.DebugFlags.isDebug) throw IllegalStateException(message)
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
        if (!areNotificationsEnabled2(context)) {
            return false
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel is made before its first notification: one not made yet is not turned off.
        val channel = manager.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = areNotificationsEnabled2(context)

    @JvmStatic
    fun assertTrue(value: Boolean, message: String) = requireTrue(value, message)

    @JvmStatic
    fun createLocationSettingsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        if (!canHandleIntent(context, intent)) {
            return createAppSettingsIntent(context)
        }
        return intent
    }

    /** Whether a hardware (not on-screen) keyboard is attached. */
    /** The screen's diagonal in inches, from its pixels and the display's dots per inch. */
    @JvmStatic
    fun getScreenDiagonalInches(context: Context): Double {
        val metrics = context.resources.displayMetrics
        val w = metrics.widthPixels / metrics.xdpi.toDouble()
        val h = metrics.heightPixels / metrics.ydpi.toDouble()
        return Math.sqrt(w * w + h * h)
    }

    @JvmStatic
    fun hasHardwareKeyboard(): Boolean {
        return AppContext.getContext().resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** True when the app is installed on external storage (SD card). */
    @JvmStatic
    fun isInstalledOnExternalStorage(context: Context): Boolean {
        return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
    }

    @JvmStatic
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** The parameters of a URI query ("a=1&b=2"), decoded; null or empty gives none. */
    @JvmStatic
    fun parseQuery(query: String?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        if (query.isNullOrEmpty()) {
            return map
        }
        for (pair in query.split("&")) {
            if (pair.isEmpty()) {
                continue
            }
            val i = pair.indexOf('=')
            val key = if (i < 0) pair else pair.substring(0, i)
            val value = if (i < 0) "" else pair.substring(i + 1)
            map[Uri.decode(key)] = Uri.decode(value)
        }
        return map
    }

    // ========== settings screens ==========

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    /**
     * Opens the device's alarm list.
     */
    @JvmStatic
    fun createAlarmsIntent(): Intent =
        Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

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
    fun openChannelSettings(context: Context, channelId: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Whether the device's location (the system setting) is turned on. */
    @JvmStatic
    fun isLocationEnabled2(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager ?: return false
        return androidx.core.location.LocationManagerCompat.isLocationEnabled(manager)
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

    /** Density-independent pixels in pixels of the screen. */
    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * android.content.res.Resources.getSystem().displayMetrics.density).toInt()
    }

    /** The app's page in the system settings. */
    @JvmStatic
    fun createSettingsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    }

    @JvmStatic
    fun getRealScreenSize(context: Context): android.graphics.Point {
        // The whole display, system bars included.
        val size = android.graphics.Point()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).defaultDisplay.getRealSize(size)
        return size
    }

    @JvmStatic
    fun hasOnScreenNavigation(context: Context): Boolean {
        val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && context.resources.getBoolean(id)
    }

    @JvmStatic
    fun getCacheDirectory(context: Context): File = context.cacheDir

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    @JvmStatic
    fun readStreamFully(input: InputStream): String = input.use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * The memory the system has free, in MB.
     */
    @JvmStatic
    fun getAvailableMemoryMb(): Long {
        val am = AppContext.context().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.availMem / (1024 * 1024)
    }

    /** The main process is the one named as the package; other processes carry a ":name" suffix. */
    @JvmStatic
    fun isRunningInMainProcess(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val myPid = Process.myPid()
        val processes = am.runningAppProcesses ?: return true
        for (info in processes) {
            if (info.pid == myPid) {
                return info.processName == context.packageName
            }
        }
        return true
    }

    @JvmStatic
    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk")
    }

    /** Whether the screen is on (interactive). */
    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /** Firebase Test Lab devices carry the "firebase.test.lab" system setting. */
    @JvmStatic
    fun isTestDevice(): Boolean {
        val value = Settings.System.getString(AppContext.getContext().contentResolver, "firebase.test.lab")
        return "true" == value
    }

    /** The app's version code, or -1 when the package info cannot be read. */
    @JvmStatic
    fun getVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        } catch (e: Exception) {
            -1L
        }
    }

    @JvmStatic
    fun createAppSettingsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", context.packageName, null)
        return intent
    }

    @JvmStatic
    fun require(value: Boolean, message: String) {
        check(value) { message }
    }
}
