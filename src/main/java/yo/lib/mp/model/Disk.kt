package yo.lib.mp.model

import rs.core.file.DirectoryPath
import rs.core.file.StorageRoots
import java.io.File

/**
 * The app's numbered storage directories under the primary storage root: 1 the authored
 * landscapes of old Android versions, 3 the landscape thumbnails, 4 the imported (recent)
 * landscapes, 6 the authored landscapes.
 */
object Disk {
    private val dirNames = mapOf(
        1 to "landscape/author_legacy",
        3 to "landscape/thumbnails",
        4 to "landscape/recent",
        6 to "landscape/author"
    )

    @JvmStatic
    fun getStorageDirPath(type: Int): String {
        val name = dirNames[type] ?: throw IllegalArgumentException("Unexpected storage dir type $type")
        return StorageRoots.primaryRootPath() + File.separator + name
    }

    /**
     * The directory is created when it does not exist yet.
     */
    @JvmStatic
    fun getStorageDir(type: Int): DirectoryPath {
        val dir = DirectoryPath(getStorageDirPath(type))
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
}
