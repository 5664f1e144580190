package rs.core.file

import android.net.Uri
import java.util.Locale

/** Recognizes images by their MIME type or by the file extension of their Uri. */
object MimeUtil {
    private val imageExtensions = arrayOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    @JvmStatic
    fun isImageType(type: String?): Boolean {
        return type != null && type.startsWith("image/")
    }

    @JvmStatic
    fun isImageUri(uri: Uri?): Boolean {
        val segment = uri?.lastPathSegment ?: return false
        val dot = segment.lastIndexOf('.')
        if (dot == -1) {
            return false
        }
        return segment.substring(dot + 1).lowercase(Locale.US) in imageExtensions
    }
}
