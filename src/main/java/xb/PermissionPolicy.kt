package xb

import android.content.pm.PackageManager
import storage.PermissionType
/**
 * Tells whether the app holds a runtime permission, and makes the handler that grants the app
 * access to the storage it asks for.
 */
abstract class PermissionPolicy {
    abstract fun isDenied(permission: PermissionType): Boolean

    abstract fun isGranted(permission: PermissionType): Boolean

    abstract fun createHandler(): StorageHandler

    /** True when the results of a permission request hold a grant. */
    open fun isGranted(grantResults: IntArray): Boolean {
        return grantResults.any { it == PackageManager.PERMISSION_GRANTED }
    }
}
