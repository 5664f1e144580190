package app.device.info

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import java.io.File

/**
 * Facts about the device and the app's process, and the argument checks the app makes.
 */
object DeviceUtils {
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
    fun getCacheDirectory(context: Context): File {
        return context.cacheDir
    }

    @JvmStatic
    fun createAppSettingsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", context.packageName, null)
        return intent
    }

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean {
        return a == b
    }

    @JvmStatic
    fun require(value: Boolean, message: String) {
        check(value) { message }
    }

    @JvmStatic
    fun <T> requireNotNull(value: T?, message: String): T {
        return checkNotNull(value) { message }
    }

    @JvmStatic
    fun <T> requireNonNull(value: T?, message: String): T {
        return requireNotNull(value, message)
    }
}
