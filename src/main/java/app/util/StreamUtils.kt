package app.util

import java.io.Closeable

/**
 * Closing of streams for the Java-style callers.
 */
object StreamUtils {
    /** Closes the stream, ignoring a failure to close it. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        app.util.closeQuietly(closeable)
    }

    /** Closes the stream; a failure to close it reaches the caller. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        closeable?.close()
    }
}
