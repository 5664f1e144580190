/*
 * Common contract for sources that can open a fresh input stream, or return null.
 */
package app.media.input

import java.io.InputStream

abstract class StreamSource {
    abstract fun openStream(): InputStream?
}
