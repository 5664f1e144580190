/*
 * Reads single entries from zip archives and extracts whole archives into a folder. The text
 * readers open a stream from a file or a content URI and hand it to findZipEntry, which returns
 * the matching entry as a string inside a FileOpResult. readZipEntryBytes returns raw bytes
 * instead. extractZip streams each entry to disk after checking that the target lies inside the
 * destination folder and does not exist yet.
 */
package app.file

import android.net.Uri
import app.analytics.Logger
import app.locale.LocaleManager
import platform.AppContext
import app.util.closeQuietly
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileOpResult
import rs.core.file.FileUtils
import rs.core.formatStackTrace
import rs.core.print
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipFiles {

    /**
     * Returns the first entry whose name is exactly equal. If none matches, the result holds
     * neither data nor error, and an IOException becomes the error. The passed stream is closed in
     * every case.
     */
    private fun findZipEntry(inputStream1: InputStream, name: String): FileOpResult {
        var error: RsError? = null
        try {
            val inputStream = ZipInputStream(inputStream1)
            var entry = inputStream.nextEntry
            while (entry != null) {
                if (entry.name == name) {
                    val data = FileUtils.readString(inputStream)
                    return FileOpResult(data, null)
                }
                inputStream.closeEntry()
                entry = inputStream.nextEntry
            }
        } catch (e: IOException) {
            error = createError(e.message)
        } finally {
            closeQuietly(inputStream1)
        }
        return FileOpResult(null, error)
    }

    private fun createError(message: String?): RsError {
        return RsError("error", LocaleManager.getString("Error"), message)
    }

    /**
     * Canonical paths resolve ".." segments, and the added separator keeps "/data/dir2/x" from
     * passing as inside "/data/dir".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * Returns null when the file cannot be opened, the entry is absent or reading fails. use
     * closes the zip stream together with the file stream under it.
     */
    fun readZipEntryBytes(zipFile: DirectoryPath, fileName: String): ByteArray? {
        val fileInputStream = zipFile.openInputStream() ?: return null
        try {
            ZipInputStream(fileInputStream).use { inputStream ->
                var entry = inputStream.nextEntry
                while (entry != null && entry.name != fileName) {
                    entry = inputStream.nextEntry
                }
                return if (entry != null) {
                    // Reads on a ZipInputStream stop at the end of the current entry, so only this
                    // entry's bytes are returned.
                    inputStream.readBytes()
                } else {
                    null
                }
            }
        } catch (e: IOException) {
            return null
        }
    }

    fun readZipFileEntry(zipFile: DirectoryPath, fileName: String): FileOpResult {
        var inputStream: FileInputStream? = null
        var error: RsError? = null
        try {
            inputStream = FileInputStream(zipFile.file)
        } catch (e: IOException) {
            error = createError(e.message)
        } catch (e: SecurityException) {
            error = createError(e.message)
        }
        if (inputStream == null) {
            return FileOpResult(null, error)
        }
        return findZipEntry(inputStream, fileName)
    }

    fun readZipEntryFromUri(url: String, fileName: String): FileOpResult {
        val uri = Uri.parse(url)
        var inputStream: InputStream? = null
        var error: RsError? = null
        try {
            val contentResolver = AppContext.getContext().contentResolver
            inputStream = contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            Logger.setStringKey("url", url)
            Logger.recordException(e)
            error = createError(e.message)
        } catch (e: SecurityException) {
            // A permission denial gets its own storageAccessDenied code, so callers can tell it
            // apart from other failures, and the raw message is kept as internal text.
            if (e.message != null && e.message!!.startsWith("Permission Denial")) {
                error = RsError("storageAccessDenied", LocaleManager.getString("Storage access denied"))
                error.setInternalMessage(e.message)
            } else {
                error = createError(e.message)
            }
        } catch (e: IOException) {
            error = createError(e.message)
        } catch (e: IllegalStateException) {
            error = createError(e.message)
        }
        // If the resolver returns null without throwing, the result carries neither data nor
        // error.
        if (inputStream == null) {
            return FileOpResult(null, error)
        }
        return findZipEntry(inputStream, fileName)
    }

    // The callback maps each entry name to an output file name; null stops the extraction
    fun extractZip(zipFile: DirectoryPath, dstDir: DirectoryPath, fileExtractedCallback: (String) -> String?): RsError? {
        // Returns null both when every entry is written and when the callback stops early; any
        // other outcome is an RsError, and no later entries are written.
        var br: ZipInputStream
        try {
            br = ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.path))))
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException, zipFile=$zipFile")
        }
        try {
            // One 8 KB buffer is reused for every entry; read returns -1 at the end of the current
            // entry, not of the archive.
            val buf = ByteArray(8192)
            while (true) {
                val ze = br.nextEntry ?: return null
                val inFileName = ze.name
                val outFileName = fileExtractedCallback.invoke(inFileName) ?: return null
                val outFile = DirectoryPath(dstDir.path, outFileName)
                // The check applies to the callback's output name, so a name whose ".." segments
                // lead outside dstDir is refused before any file is opened.
                if (!isInsideDir(dstDir.file, outFile.file)) {
                    return createError("entry outside target directory, outFileName=$outFileName")
                }
                if (outFile.exists()) {
                    return createError("file already exists, outFileName=$outFileName")
                }
                print("unzipping, inFileName=$inFileName, outFileName=$outFileName")
                val out = FileOutputStream(outFile.file)
                try {
                    while (true) {
                        val c = br.read(buf)
                        if (c == -1) break
                        out.write(buf, 0, c)
                    }
                } finally {
                    out.close()
                }
            }
        } catch (e: FileNotFoundException) {
            // Raised when FileOutputStream cannot create an output file, for example when its
            // parent folder is missing.
            return createError("FileNotFoundException2, zipFile=$zipFile")
        } catch (e: IOException) {
            return createError(("ioException\ne...\n     " + formatStackTrace(e) + "\n     ").trimIndent())
        } finally {
            try {
                // Closing the zip stream also closes the file stream under it; a failed close is
                // ignored because the result is already decided.
                br.close()
            } catch (e: IOException) {
            }
        }
    }
}
