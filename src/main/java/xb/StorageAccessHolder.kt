package xb

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object StorageAccessHolder {
    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var storageAccess: LandscapeStorageAccess

    @JvmField
    var storagePolicy: StoragePolicy = FileStoragePolicy()

    @JvmField
    var permissionPolicy: PermissionPolicy = StoragePermissionPolicy()

    /**
     * Delegates to YoStorage each call, so the answer is not cached here.
     */
    @JvmStatic
    fun isSafAvailable(): Boolean {
        return YoStorage.isSafAvailable()
    }
}
