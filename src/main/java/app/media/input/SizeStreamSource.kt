package app.media.input

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * A blank (fully transparent) PNG image of the given size, for a photo that has no mask yet.
 */
class SizeStreamSource(val width: Int, val height: Int) : StreamSource() {
    override fun openStream(): InputStream? {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val stream = ByteArrayOutputStream()
        val isCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        if (!isCompressed) throw IOException("Failed to compress blank mask")
        return ByteArrayInputStream(stream.toByteArray())
    }
}
