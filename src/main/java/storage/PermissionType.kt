package storage

/**
 * A runtime permission the app asks for through its permission policy.
 */
enum class PermissionType {
    LOCATION,

    /** Reading the photos and landscape files the user picks from the device's storage. */
    STORAGE
}
