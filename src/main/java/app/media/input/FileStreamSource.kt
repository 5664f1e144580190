/*
 * Opens a new file stream on each call, and the caller must close it.
 */
package app.media.input

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileStreamSource(private val file: File): StreamSource() {
    override fun openStream(): InputStream {
        return FileInputStream(file)
    }
}
