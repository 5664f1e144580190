package rs.core.file

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

object FileUtil {
    /**
     * The part after the last dot of the file name, or null when the name has none.
     */
    @JvmStatic
    fun getExtension(path: String): String? {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot == -1) null else name.substring(dot + 1)
    }

    /**
     * Whether a text names a file: an absolute path, or a URI with a scheme and a path (e.g.
     * content://authority/path).
     */
    @JvmStatic
    fun isValidPath(path: String): Boolean {
        if (path.isBlank()) return false
        if (path.startsWith("/")) return true
        val uri = android.net.Uri.parse(path)
        return uri.scheme != null && !uri.path.isNullOrEmpty()
    }

    /**
     * A new empty file in the app's own pictures folder, its name the prefix, a unique number and
     * the suffix; null when it cannot be made (no external storage).
     */
    @JvmStatic
    fun createFile(context: Context, prefix: String, suffix: String): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
        return try {
            File.createTempFile(prefix, suffix, dir)
        } catch (e: IOException) {
            null
        }
    }
}
