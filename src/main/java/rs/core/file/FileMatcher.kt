package rs.core.file

import java.io.File

/**
 * Picks the files a directory listing keeps.
 */
interface FileMatcher : java.io.FileFilter {
    fun accept(file: DirectoryPath): Boolean

    override fun accept(file: File): Boolean = accept(DirectoryPath(file.path))
}
