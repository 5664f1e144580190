package rs.core.file

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    /**
     * True for a uri with a scheme ("file://...", "content://..."), false for a plain path or id.
     */
    @JvmStatic
    fun isUri(path: String): Boolean = path.contains("://")

    /**
     * Deletes the directory with all it holds; true when nothing of it is left.
     */
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }

    /**
     * Writes the stream to a file named name in dir (made if missing); false when that fails.
     */
    @JvmStatic
    fun save(input: InputStream, dir: File, name: String): Boolean {
        return try {
            dir.mkdirs()
            FileOutputStream(File(dir, name)).use { input.copyTo(it) }
            true
        } catch (e: IOException) {
            false
        }
    }

    @JvmStatic
    fun writeToFile(input: InputStream, dir: File, name: String): Boolean = save(input, dir, name)

    @JvmStatic
    fun readBytes(input: InputStream): ByteArray = input.readBytes()

    @JvmStatic
    fun readText(input: InputStream): String = input.bufferedReader().readText()

    /**
     * The text of the file, or null when it cannot be read.
     */
    @JvmStatic
    fun readFileText(file: File): String? {
        return try {
            file.readText()
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun readString(input: InputStream): String = readText(input)
}
