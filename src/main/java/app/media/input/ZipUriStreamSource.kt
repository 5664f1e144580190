/*
 * Scans a zip read from a content Uri for the entry named fileName. It returns the zip stream
 * positioned at that entry, so reads yield only that entry's bytes.
 */
package app.media.input

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipUriStreamSource (
        val context: Context,
        val uri: Uri,
        val fileName: String
): StreamSource() {

    override fun openStream(): InputStream? {
        val stream = context.contentResolver.openInputStream(uri)
        val zipStream = ZipInputStream(stream)
        var entry: ZipEntry?
        do {
            // A read error closes the stream before it is rethrown.
            entry = try { zipStream.nextEntry } catch (e: Exception) { zipStream.close(); throw e }
            if (entry == null) break;

            if (entry.name == fileName) {
                // The stream is returned open, and closing it is up to the caller.
                return zipStream;
            }
        } while(true)
        // If no entry matches, the stream is closed and null is returned.
        zipStream.close()

        return null;
    }
}
