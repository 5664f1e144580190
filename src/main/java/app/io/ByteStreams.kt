package app.io

import java.io.InputStream

object ByteStreams {
    /** Reads the stream to its end; the caller closes it. */
    @JvmStatic
    fun readAllBytes(stream: InputStream): ByteArray = stream.readBytes()
}
