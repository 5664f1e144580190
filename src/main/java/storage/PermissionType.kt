package storage

/**
 * A runtime permission the app asks for through its permission policy.
 */
enum class PermissionType {
    LOCATION
}
