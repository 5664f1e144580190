/*
 * Opens the Uri through InputStreamHelper and turns a null result into an IOException, so callers
 * get either a stream or an exception.
 */
package app.media.input

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

class UriStreamSource(val context: Context,
                      val uri: Uri): StreamSource() {
    override fun openStream(): InputStream {
        if (uri == null) {
            throw IOException("No image has been loaded yet.")
        }
        val stream = InputStreamHelper.openInputStream2(context, uri)
        if (stream == null) {
            throw IOException("Problem opening input stream for $uri")
        }
        return stream
    }
}
