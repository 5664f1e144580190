package app.files

import android.net.Uri

/**
 * What a file's URL tells of it: its name, the last segment of its path.
 */
class FileMetaInfo(val name: String) {
    companion object {
        /** Null when the URL has no path. */
        @JvmStatic
        fun fromUrl(url: String): FileMetaInfo? {
            val segment = Uri.parse(url).lastPathSegment ?: return null
            return FileMetaInfo(segment.substringAfterLast('/'))
        }
    }
}
