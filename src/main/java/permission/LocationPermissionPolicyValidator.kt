package permission

import android.app.Activity
import app.device.info.LocationPermissions
import xb.PermissionPolicy

/**
 * Tells the location search whether the device location may be read: the location permissions as
 * the activity holds them, and whether a request's grant results granted them.
 */
class LocationPermissionPolicyValidator(private val activity: Activity, private val policy: PermissionPolicy) {
    fun isGranted(): Boolean {
        return LocationPermissions.isGranted()
    }

    fun isGranted(grantResults: IntArray): Boolean {
        return LocationPermissions.isGranted(grantResults)
    }
}
