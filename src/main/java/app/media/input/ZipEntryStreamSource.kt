/*
 * Opens one entry of an already open zip file, so the zip file must stay open while the stream is
 * read.
 */
package app.media.input

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZipEntryStreamSource (
        val zipEntry: ZipEntry,
        val zipFile: ZipFile
): StreamSource() {

    override fun openStream(): InputStream {
        return zipFile.getInputStream(zipEntry)
    }
}
