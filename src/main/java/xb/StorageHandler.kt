package xb

/**
 * Grants the app access to the storage items of the given ids; true when access was granted.
 */
abstract class StorageHandler {
    abstract fun grantAccess(ids: IntArray): Boolean
}
