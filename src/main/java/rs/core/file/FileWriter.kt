package rs.core.file

import java.io.File
import java.io.IOException

object FileWriter {

    /**
     * Writes the bytes to the file at path (its folder is made if missing); false when that fails.
     */
    @JvmStatic
    fun writeBytes(path: String, data: ByteArray): Boolean {
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeBytes(data)
            true
        } catch (e: IOException) {
            false
        }
    }
}
