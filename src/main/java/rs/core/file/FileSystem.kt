package rs.core.file

import platform.AppContext
import java.io.File
import java.io.IOException

/**
 * Reads whole text files: "assets://" paths from the app's assets, any other path from disk.
 */
object FileSystem {

    /** The file's text, or null when it can not be read. */
    fun readText(path: String): String? {
        return try {
            if (path.startsWith("assets://")) {
                AppContext.context.assets.open(path.removePrefix("assets://")).use { FileUtils.readText(it) }
            } else {
                File(StorageRoots.resolvePath(path)).readText()
            }
        } catch (e: IOException) {
            null
        }
    }
}
