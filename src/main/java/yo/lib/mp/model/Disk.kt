package yo.lib.mp.model

import android.os.Environment
import rs.core.file.DirectoryPath
import rs.core.file.StorageRoots
import java.io.File

/**
 * Where the landscapes the user makes are kept: 1, the shared storage (Android before 10 lets the
 * app write there); 6, the app's own storage. In the app's own storage too: 3, the landscape
 * thumbnails; 4, the imported (recent) landscapes; 5, files being written before they take their
 * place.
 */
object Disk {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getStorageDirPath(type: Int): String = when (type) {
        1 -> File(Environment.getExternalStorageDirectory(), LANDSCAPES_DIR).path
        6 -> StorageRoots.instance.mainRootPath() + "/" + LANDSCAPES_DIR
        3 -> StorageRoots.instance.mainRootPath() + "/" + THUMBNAILS_DIR
        4 -> StorageRoots.instance.mainRootPath() + "/" + RECENT_DIR
        5 -> StorageRoots.instance.mainRootPath() + "/" + TEMP_DIR
        else -> throw IllegalArgumentException("Unexpected storage type $type")
    }

    private const val LANDSCAPES_DIR = "landscapes"
    private const val THUMBNAILS_DIR = "landscape_thumbnails"
    private const val RECENT_DIR = "recent_landscapes"
    private const val TEMP_DIR = "landscapes_temp"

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
