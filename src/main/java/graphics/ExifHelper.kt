package graphics

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

object ExifHelper {
    /** The clockwise rotation in degrees the photo's EXIF data asks for, 0 when it has none. */
    @JvmStatic
    fun readOrientation(stream: InputStream): Int = ExifInterface(stream).rotationDegrees
}
