package xb

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage
import storage.PermissionType
object StorageAccessHolder {
    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var storageAccess: LandscapeStorageAccess

    @JvmField
    var storagePolicy: StoragePolicy = FileStoragePolicy()

    @JvmField
    var permissionPolicy: PermissionPolicy = StoragePermissionPolicy()

    /** Whether the app holds the runtime permission for this kind of storage. */
    @JvmStatic
    fun hasAccess(type: PermissionType): Boolean = permissionPolicy.isGranted(type)

    /** Whether the folder the user granted the app for its landscapes is set and reachable. */
    @JvmStatic
    fun hasAppDirAccess(): Boolean =
        ::storageAccess.isInitialized && storageAccess.isInitialized() && storageAccess.isStorageDirAvailable()

    /**
     * Delegates to YoStorage each call, so the answer is not cached here.
     */
    @JvmStatic
    fun isSafAvailable(): Boolean {
        return YoStorage.isSafAvailable()
    }
}
