/*
 * Returns the child named exactly fileName as an absolute DirectoryPath, or null when it is absent
 * or the listing fails.
 */
package rs.core.file

import java.io.File

fun File.findFile(fileName: String): DirectoryPath? {
    val subfiles = list() ?: return null
    val subfile = subfiles.find { it == fileName } ?: return null
    return DirectoryPath(absolutePath + DirectoryPath.separator + subfile)
}
