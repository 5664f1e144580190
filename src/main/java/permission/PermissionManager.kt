package permission

import android.app.Activity
import app.device.info.LocationPermissions
import storage.PermissionType
import xb.PermissionPolicy
import xb.StorageHandler

/**
 * The permission policy of a screen: whether the activity holds a permission now, and the app's
 * policy for what counts as denied and for storage access.
 */
class PermissionManager(private val activity: Activity, private val policy: PermissionPolicy) : PermissionPolicy() {
    override fun isDenied(permission: PermissionType): Boolean {
        return policy.isDenied(permission)
    }

    override fun isGranted(permission: PermissionType): Boolean {
        return when (permission) {
            PermissionType.LOCATION -> LocationPermissions.isGranted()
            PermissionType.STORAGE -> activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    override fun createHandler(): StorageHandler {
        return policy.createHandler()
    }
}
