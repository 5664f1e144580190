/*
 * Opens and inspects content URIs through the Android content resolver and DocumentFile.
 * Named-file lookups first resolve the tree URI to a directory with DocumentFinder, then find the
 * child by name, then pass the child's URI to openStream. openStream turns resolver exceptions
 * into an RsError with a localized message. Public callers either return that StreamResult as is,
 * reduce it to a null result, or read the stream as text.
 */
package yo.lib.mp.model.storage

import android.content.Context
import android.net.Uri
import platform.AppContext
import androidx.documentfile.provider.DocumentFile
import app.locale.LocaleManager
import app.analytics.Logger
import app.storage2.DocumentFinder
import okhttp3.internal.closeQuietly
import rs.core.RsError
import rs.core.file.FileOpResult
import rs.core.file.FileUtils
import java.io.IOException
import java.io.InputStream

object UrlContent {

    /**
     * SecurityException whose message contains "Permission Denial" becomes code
     * "storageAccessDenied", with the raw message kept as the internal message. Every other caught
     * failure becomes code "error". Only IllegalArgumentException is also sent to the error logger
     * together with the URL.
     */
    private fun openStream(uri: Uri): StreamResult {
        val context: Context = AppContext.getContext()
        var errorResult: RsError? = null
        var stream: InputStream? = null
        try {
            stream = context.contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            Logger.ErrorLogger.putExtra("url", uri.toString())
            Logger.ErrorLogger.logException(e)
            errorResult = RsError("error", LocaleManager.getString("Error"), e.message)
        } catch (e: SecurityException) {
            val message = e.message
            if (message != null && message.contains("Permission Denial")) {
                errorResult = RsError("storageAccessDenied", LocaleManager.getString("Storage access denied"))
                errorResult.setInternalMessage(message)
            } else {
                errorResult = RsError("error", LocaleManager.getString("Error"), e.message)
            }
        } catch (e: IOException) {
            errorResult = RsError("error", LocaleManager.getString("Error"), e.message)
        } catch (e: IllegalStateException) {
            errorResult = RsError("error", LocaleManager.getString("Error"), e.message)
        }
        // openInputStream can return null without throwing; in that case errorResult is still
        // null, so the result carries neither a stream nor an error.
        if (stream == null) {
            return StreamResult(null, errorResult)
        }
        return StreamResult(stream, null)
    }

    fun findFileInContentUrl(uri: Uri, fileName: String): DocumentFile? {
        val dirFile = DocumentFinder.findFileByUri(uri)
        if (dirFile == null) return null
        return DocumentFinder.findFileInDir(dirFile, fileName)
    }

    /**
     * The string is read as a tree URI; if fromTreeUri returns null, the answer is false.
     */
    fun isDirectory(url: String): Boolean {
        val uri = Uri.parse(url)
        val file = DocumentFile.fromTreeUri(AppContext.getContext(), uri)
        return file != null && file.isDirectory()
    }

    /**
     * Returns null on any open failure, so the RsError detail from openStream does not reach the
     * caller.
     */
    fun loadBytes(url: Uri): ByteArray? {
        val streamRs = openStream(url)
        val stream = streamRs.stream as? InputStream
        if (stream == null) return null
        return FileUtils.readBytes(stream)
    }

    fun loadTextFileAtContentUrl(url: String, fileName: String): FileOpResult {
        val streamRs = openStreamForFileAtContentUrl(url, fileName)
        val stream = streamRs.stream as? InputStream
        if (stream == null) return FileOpResult(null, streamRs.error)
        // The finally block closes the stream even if reading throws; that exception still
        // propagates to the caller.
        val text = try {
            FileUtils.readText(stream)
        } finally {
            stream.closeQuietly()
        }
        return FileOpResult(text, null)
    }

    fun openStreamForFileAtContentUrl(url: String, fileName: String): StreamResult {
        val uri = Uri.parse(url)
        return openStreamForFileAtContentUrl(uri, fileName)
    }

    fun openStreamForFileAtContentUrl(uri: Uri, fileName: String): StreamResult {
        val dirFile = DocumentFinder.findFileByUri(uri)
        // Errors on this path use code "error" with fixed English messages, not the localized
        // messages built in openStream.
        if (dirFile == null) return StreamResult.error("Can't open tree uri")
        val file = DocumentFinder.findFileInDir(dirFile, fileName) ?: return StreamResult.error("Can't open file $fileName")
        return openStream(file.getUri())
    }
}
