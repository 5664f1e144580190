package rs.core.file

import platform.AppContext
import java.io.File
import java.io.IOException

/**
 * Reads a whole text file at once: "assets://<path>" from the app's assets, anything else from
 * the file system. Null when it can't be read.
 */
object FileLoader {
    @JvmStatic
    fun read(path: String): String? {
        return try {
            if (path.startsWith("assets://")) {
                AppContext.getContext().assets.open(path.substring("assets://".length)).use { FileUtils.readText(it) }
            } else {
                File(path).readText()
            }
        } catch (e: IOException) {
            null
        }
    }
}
