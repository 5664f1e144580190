/*
 * Sends a byte array as a request body in 2048-byte chunks and reports start, progress and finish
 * to a ProgressListener.
 */
package app.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.ByteArrayInputStream

class ProgressRequestBody (
        private val byteArray: ByteArray,
        private val callback: ProgressListener,
        private val mediaType: MediaType
) : RequestBody() {
    override fun contentLength(): Long {
        return byteArray.size.toLong()
    }

    override fun contentType(): MediaType {
        return mediaType
    }

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()

        var uploaded = 0L
        val buffer = ByteArray(2048)
        // onStart is called before any byte is written and onFinish after the last.
        callback.onStart();
        ByteArrayInputStream(byteArray).use { inputStream ->
            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) break
                // The count passed is the bytes written before this chunk. A 5000-byte body
                // therefore reports 0, 2048 and 4096 of 5000, and only onFinish marks the full
                // total.
                callback.onProgress(uploaded, total)
                uploaded += read.toLong()
                sink.write(buffer, 0, read)
            }
        }
        callback.onFinish()
    }

    companion object {
    }
}
