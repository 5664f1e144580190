/*
 * Opens a zip from a file or from a content URI and reads it as a stream. It returns the text of
 * the first file entry whose name equals fileName. I/O and permission failures come back as an
 * RsError inside FileOpResult instead of being thrown.
 */
package zip

import android.net.Uri
import app.locale.LocaleManager
import platform.AppContext
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileOpResult
import rs.core.file.FileUtils
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads one text file out of a zipped landscape, kept on disk or behind a content url. The text
 * comes back in the result's path, as FileOpResult carries it.
 */
object ZipStorage {

    fun loadTextFile(zipFile: DirectoryPath, fileName: String): FileOpResult {
        return try {
            FileInputStream(zipFile).use { readEntry(it, fileName) }
        } catch (e: IOException) {
            FileOpResult(null, RsError("error", LocaleManager.getString("Error"), e.message))
        }
    }

    fun loadTextFileAtContentUrl(url: String, fileName: String): FileOpResult {
        return try {
            // openInputStream can return null. That case gets its own error result.
            val stream = AppContext.context.contentResolver.openInputStream(Uri.parse(url))
                ?: return FileOpResult(null, RsError("error", LocaleManager.getString("Error"), "Can not open $url"))
            stream.use { readEntry(it, fileName) }
        } catch (e: IOException) {
            FileOpResult(null, RsError("error", LocaleManager.getString("Error"), e.message))
        } catch (e: SecurityException) {
            // A denied URI permission gets the distinct storageAccessDenied code, apart from
            // ordinary read errors.
            FileOpResult(null, RsError("storageAccessDenied", LocaleManager.getString("Storage access denied"), e.message))
        }
    }

    private fun readEntry(input: InputStream, fileName: String): FileOpResult {
        val zip = ZipInputStream(input)
        var entry = zip.nextEntry
        while (entry != null) {
            // Names are matched exactly against the full entry path, so a file inside a folder
            // must be asked for as "folder/name".
            if (!entry.isDirectory && entry.name == fileName) {
                // ZipInputStream is positioned at this entry's data, so the text read here is only
                // this entry. The caller's use block closes the stream.
                return FileOpResult(FileUtils.readText(zip), null)
            }
            entry = zip.nextEntry
        }
        return FileOpResult(null, RsError("fileNotFound", LocaleManager.getString("Error"), "$fileName not found in the archive"))
    }
}
