package app.device.info

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.system.SystemContext

/**
 * The location permissions the app asks for and whether they are granted. Location counts as
 * granted with either the fine or the coarse permission; background location exists from API 29.
 */
object LocationPermissions {
    @JvmField
    val required = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmStatic
    fun getPermissions(): Array<String> {
        return required
    }

    @JvmStatic
    fun foregroundPermissions(): Array<String> {
        return required
    }

    private fun isPermissionGranted(permission: String): Boolean {
        val context = SystemContext.getInstance().appContext
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isGranted(): Boolean {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @JvmStatic
    fun hasPermission(): Boolean {
        return isGranted()
    }

    /** True when any of the results of a location request is a grant. */
    @JvmStatic
    fun isGranted(grantResults: IntArray): Boolean {
        return grantResults.any { it == PackageManager.PERMISSION_GRANTED }
    }

    @JvmStatic
    fun areGranted(grantResults: IntArray): Boolean {
        return isGranted(grantResults)
    }

    @JvmStatic
    fun isBackgroundAllowed(): Boolean {
        if (Build.VERSION.SDK_INT < 29) {
            return isGranted()
        }
        return isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
}
