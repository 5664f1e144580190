/*
 * Permission policy that reports every storage permission type as granted and none as denied, and
 * creates a handler that accepts every access request.
 */
package xb

import storage.PermissionType
class StoragePermissionPolicy : PermissionPolicy() {
    override fun isDenied(permission: PermissionType): Boolean {
        return false
    }

    override fun isGranted(permission: PermissionType): Boolean {
        return true
    }

    override fun createHandler(): StorageHandler {
        return StoragePolicyHandler()
    }

    private class StoragePolicyHandler : StorageHandler() {
        /**
         * Returns true for any ids array, empty included, without reading it.
         */
        override fun grantAccess(ids: IntArray): Boolean {
            return true
        }
    }
}
