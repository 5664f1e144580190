package yo.lib.mp.model.storage

/** The storage the user's landscapes are kept in (a document tree the user picks on Android). */
abstract class LandscapeStorageAccess {
    abstract fun forgetCurrentStorageFolder()

    abstract fun getStorageUri(): String?

    abstract fun initializeWithUri(uri: String)

    abstract fun isInitialized(): Boolean

    abstract fun isStorageDirAvailable(): Boolean

    abstract fun isUsingPrimaryStorageRoot(): Boolean
}
