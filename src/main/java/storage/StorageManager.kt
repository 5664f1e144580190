package storage

import android.os.Build
import documents.DocumentTreeResolver
import files.AndroidFileSystem
import yo.lib.mp.model.storage.LandscapeStorageAccess

/** The app's storage as the Host sets it up at start: files, document trees, landscape storage. */
object StorageManager {
    lateinit var fileSystem: AndroidFileSystem

    lateinit var documentResolver: DocumentTreeResolver

    private var landscapeStorage: LandscapeStorageAccess? = null

    /** Scoped storage applies from Android 10 (API 29) on. */
    @JvmStatic
    fun isScopedStorage(): Boolean {
        return Build.VERSION.SDK_INT >= 29
    }

    @JvmStatic
    fun setLandscapeStorage(storage: LandscapeStorageAccess) {
        landscapeStorage = storage
    }
}
