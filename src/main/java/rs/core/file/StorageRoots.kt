package rs.core.file

import platform.AppContext
import java.io.File

/**
 * The app's storage roots: the primary one in internal storage (filesDir), the secondary one on
 * external storage where the device has it, and the cache root.
 */
object StorageRoots {
    @JvmStatic
    val instance: StorageRoots
        get() = this

    val primary: File
        get() = AppContext.context().filesDir

    /**
     * Null when the device has no external storage mounted.
     */
    val fallback: File?
        get() = AppContext.context().getExternalFilesDir(null)

    @JvmStatic
    fun primaryRootPath(): String {
        return primary.path
    }

    @JvmStatic
    fun secondaryRootPath(): String? {
        return fallback?.path
    }

    @JvmStatic
    fun mainRootPath(): String {
        return primaryRootPath()
    }

    @JvmStatic
    fun primaryRoot(): String {
        return primaryRootPath()
    }

    @JvmStatic
    fun rootPath(): String {
        return primaryRootPath()
    }

    @JvmStatic
    fun rootDir(): String {
        return primaryRootPath()
    }

    @JvmStatic
    fun cacheRootPath(): String {
        return AppContext.context().cacheDir.path
    }

    @JvmStatic
    fun getCacheRoot(): String {
        return cacheRootPath()
    }

    /**
     * "cache://x" lies under the cache root, "file://x" and absolute paths stand as they are,
     * "document://x" is documentPath, and "assets://x" or a relative path lies under the primary
     * root.
     */
    @JvmStatic
    fun resolvePath(url: String): String {
        return when {
            url.startsWith("cache://") -> cacheRootPath() + "/" + url.removePrefix("cache://")
            url.startsWith("file://") -> url.removePrefix("file://")
            url.startsWith("document://") -> documentPath(url)
            url.startsWith("/") -> url
            else -> primaryRootPath() + "/" + url.removePrefix("assets://")
        }
    }

    @JvmStatic
    fun exists(path: String): Boolean {
        return File(resolvePath(path)).exists()
    }

    /**
     * The local folder of a document landscape id ("document://name" or just the name).
     */
    @JvmStatic
    fun documentPath(id: String): String {
        return File(primary, "document/" + id.removePrefix("document://")).path
    }
}
