package yo.lib.mp.model

import rs.core.file.DirectoryPath
import rs.core.file.StorageRoots
import java.io.File

/**
 * The app's numbered storage directories under the primary storage root: 1 the authored
 * landscapes of old Android versions, 3 the landscape thumbnails, 4 the imported (recent)
 * landscapes, 5 the files being written before they take their place, 6 the authored landscapes.
 */
object Disk {
    private val dirNames = mapOf(
        1 to "landscape/author_legacy",
        3 to "landscape/thumbnails",
        4 to "landscape/recent",
        5 to "landscape/temp",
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

    fun getDir(type: Int): DirectoryPath = getStorageDir(type)

    /**
     * The file named name in the storage directory of type (the directory is created when missing).
     */
    fun getFile(name: String, type: Int): DirectoryPath = DirectoryPath(getStorageDir(type), name)
}
