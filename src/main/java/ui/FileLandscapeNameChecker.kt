/*
 * Checks names against files in the local folder given by PhotoLoader.dirPath(dirType). The folder
 * is created when the checker is constructed, and an exception is thrown if that fails. A name
 * counts as taken when a file with its normalized name exists there.
 */
package ui

import platform.AppContext
import java.io.File
import photo.PhotoLoader

internal class FileLandscapeNameChecker(dirType: Int) : LandscapeNameChecker {
    private val dir: File

    init {
        val loader = PhotoLoader(AppContext.instance.context())
        dir = File(loader.dirPath(dirType))
        if (!dir.exists() && !dir.mkdirs()) {
            throw Exception("Problem accessing my dir")
        }
    }

    override fun isNameTaken(landscapeName: String): Boolean {
        val fileName = PhotoLoader.normalizer.normalize(landscapeName)
        val file = File(dir, fileName)
        return file.exists()
    }
}
