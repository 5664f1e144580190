/*
 * Opens an input stream for a Uri by its scheme. A missing scheme or file reads the path from
 * disk, http and https go through the OkHttp helper, and content goes through the content
 * resolver. openInputStream2 throws IOException for unsupported schemes and for content permission
 * or argument errors. openInputStreamOrNull logs any throwable and returns null instead.
 */
package app.media.input

import android.content.Context
import android.net.Uri
import app.net.OkHttpUtil
import app.analytics.Logger
import rs.core.debug
import rs.core.severe
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Input stream creator
 */
class InputStreamHelper(private val context: Context) {
    fun openStream(uri: Uri): InputStream? {
        return openInputStream2(context, uri)
    }

    companion object {
        fun openInputStream2(context: Context, uri: Uri): InputStream? {
            // A Uri without a scheme is treated as a plain file path.
            if (uri.scheme == null) {
                debug("InputStreamHelper", "getInputStream: uri scheme null!!!");
                return FileInputStream(uri.path);
            }

            return when(uri.scheme) {
                "file" -> FileInputStream(uri.path);
                "http", "https" -> OkHttpUtil.openStream(uri)
                "content" -> {
                    try {
                        context.contentResolver.openInputStream(uri)
                    } catch (e: SecurityException) {
                        debug("InputStreamHelper", "getInputStream: error opening stream: ${e}");
                        e.printStackTrace();
                        throw IOException(e);
                    } catch (illegalStateIssue: IllegalStateException) {
                        Logger.logException(illegalStateIssue)
                        OkHttpUtil.openStream(uri)
                    } catch (e: IllegalArgumentException) {
                        throw IOException(e)
                    }
                }
                else -> {
                    debug("InputStreamHelper", "getInputStream: unsupported scheme ${uri.scheme}");
                    throw IOException("getInputStream: unsupported scheme ${uri.scheme}");
                }
            }
        }

        fun openInputStreamOrNull(context: Context, uri: Uri): InputStream? {
            return try {
                // Catching Throwable means errors as well as exceptions are logged and turned into
                // null.
                openInputStream2(context, uri)
            } catch (t: Throwable) {
                severe(t)
                null
            }
        }
    }
}
