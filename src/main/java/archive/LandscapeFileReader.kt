package archive

import rs.core.severe
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Reads single entries of a landscape archive (a .yla file, a zip holding landscape.ywlj and the
 * landscape's pictures) without unpacking it.
 */
object LandscapeFileReader {
    /**
     * The entry [entryName] of the archive [file] as text (UTF-8); its content is null when the
     * archive can't be read or has no such entry.
     */
    fun readEntry(file: File, entryName: String): ArchiveEntry {
        try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry(entryName) ?: return ArchiveEntry(entryName, null)
                val text = zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }
                return ArchiveEntry(entryName, text)
            }
        } catch (e: IOException) {
            severe("LandscapeFileReader, can't read $entryName of ${file.path}: ${e.message}")
            return ArchiveEntry(entryName, null)
        }
    }

    class ArchiveEntry(val name: String, private val content: String?) {
        fun getContent(): String? = content
    }
}
