package app.res

import android.net.Uri
import provider.ContentKeys
import rs.core.file.DirectoryPath
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNamer {
    /**
     * Each byte is written with %x and no padding, so bytes below 0x10 give one digit and the
     * output is not reversible; "A" gives "41". Bytes come from the platform default charset.
     */
    fun toHex(source: String): String {
        return StringBuilder().run {
            val bytes = source.toByteArray()
            for (i in bytes.indices) {
                append(String.format("%x", bytes[i]))
            }
            toString()
        }
    }

    /**
     * Thumbnail file name of a landscape.
     *
     * Content landscapes without a local path use the known provider key with the hex of the Uri hash,
     * or the hex of the last Uri path segment.
     */
    fun thumbnailFileName(info: LandscapeInfo): String {
        val path = info.localPath
        return if (path == null && LandscapeInfo.isContentUrl(info.id)) {
            val uri = Uri.parse(info.id)
            StringBuilder().run {
                val landscape = ContentKeys.find(uri.toString())
                if (landscape == null) {
                    // A content Uri with no path segment and no known provider key cannot be named
                    // and throws.
                    val segment = uri.lastPathSegment ?: throw IllegalStateException("Required value was null.")
                    append(toHex(segment))
                } else {
                    append(landscape.value())
                    append("_")
                    // The Uri hash is rendered as decimal text and then hex-encoded, so distinct
                    // Uris under one provider key may share a name if their hashes collide.
                    append(toHex(uri.hashCode().toString()))

                }
                append(".thumb_new2")
                toString()
            }
        } else {
            // Non-content landscapes must have a local path; checkNotNull throws otherwise.
            DirectoryPath(checkNotNull(path)).path + ".thumb_new2"
        }
    }
}
