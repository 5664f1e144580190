/*
 * Returns a fresh stream over the same byte array on each call.
 */
package app.media.input

import java.io.ByteArrayInputStream
import java.io.InputStream

class ByteArrayStreamSource(val bytes: ByteArray): StreamSource() {
    override fun openStream(): InputStream {
        return ByteArrayInputStream(bytes)
    }
}
