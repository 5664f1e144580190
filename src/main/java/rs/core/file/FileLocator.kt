package rs.core.file

import platform.AppContext
import java.io.File
import java.io.IOException

object FileLocator {

    /**
     * The path when a file stands there ("assets://" paths are looked up among the app's assets),
     * else null.
     */
    @JvmStatic
    fun find(path: String): String? {
        if (path.startsWith("assets://")) {
            return try {
                AppContext.context.assets.open(path.substringAfter("assets://")).close()
                path
            } catch (e: IOException) {
                null
            }
        }
        return if (File(path).exists()) path else null
    }
}
