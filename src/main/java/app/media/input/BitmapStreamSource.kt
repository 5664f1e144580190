/*
 * Turns the held bitmap into an in-memory PNG stream. Any failure, including a failed compress,
 * returns null instead of throwing.
 */
package app.media.input

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.analytics.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class BitmapStreamSource(val bitmap: Bitmap): StreamSource() {
    override fun openStream(): InputStream? {
        return try {
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inMutable = true
            val stream = ByteArrayOutputStream()
            val isCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush()
            if (!isCompressed) {
                Logger.logException(IllegalStateException("Failed to compress mask bitmap"))
                throw IOException("Failed to compress mask bitmap")
            }
            // The bitmap is recycled once it is compressed, so it cannot be used again after the
            // first successful open.
            bitmap.recycle()
            val bytes = stream.toByteArray()
            stream.close()
            ByteArrayInputStream(bytes)
        } catch(_: Exception) {
            null
        }
    }
}
