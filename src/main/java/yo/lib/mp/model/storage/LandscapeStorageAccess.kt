package yo.lib.mp.model.storage

/**
 * The folder the user picked (storage access framework) for the landscapes the app saves.
 */
abstract class LandscapeStorageAccess {

    abstract fun isInitialized(): Boolean

    abstract fun initializeWithUri(uri: String)

    abstract fun getStorageUri(): String?

    abstract fun forgetCurrentStorageFolder()

    abstract fun isStorageDirAvailable(): Boolean

    abstract fun isUsingPrimaryStorageRoot(): Boolean
}
