/*
 * Drops Picasso's cached image for the given path, so its next load reads the file again.
 */
package app.platform

import com.squareup.picasso.Picasso
import java.io.File
import rs.core.file.DirectoryPath

object ImageCacheInvalidator {

    fun invalidateFile(file: DirectoryPath) {
        Picasso.get().invalidate(File(file.path))
    }
}
