package yo.lib.mp.model

import android.os.Environment
import rs.core.file.StorageRoots
import java.io.File

/**
 * Where the landscapes the user makes are kept: 1, the shared storage (Android before 10 lets the
 * app write there); 6, the app's own storage.
 */
object Disk {

    @Suppress("DEPRECATION")
    fun getStorageDirPath(type: Int): String = when (type) {
        1 -> File(Environment.getExternalStorageDirectory(), LANDSCAPES_DIR).path
        6 -> StorageRoots.instance.mainRootPath() + "/" + LANDSCAPES_DIR
        else -> throw IllegalArgumentException("Unexpected storage type $type")
    }

    private const val LANDSCAPES_DIR = "landscapes"
}
