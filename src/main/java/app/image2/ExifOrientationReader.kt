/*
 * Turns a stream's EXIF orientation tag into a rotation in degrees.
 */
package app.image2

import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream

object ExifOrientationReader {
    @Throws(IOException::class)
    fun readDegrees(stream: InputStream?): Int {
        // A null stream fails here. A missing tag reads as 0, which maps to 0 degrees.
        val reader = ExifInterface(stream!!)
        val value = reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        return orientationToDegrees(value)
    }

    /**
     * Only the three pure rotations are mapped; flipped, transposed and undefined values all give
     * 0.
     */
    fun orientationToDegrees(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
