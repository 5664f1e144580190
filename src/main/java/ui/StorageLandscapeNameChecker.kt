/*
 * Checks names against the SAF landscape storage. The MY directory is found or created at
 * construction, and a null result throws. A name counts as taken when that directory has a child
 * with the normalized file name.
 */
package ui

import androidx.documentfile.provider.DocumentFile
import photo.PhotoLoader
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

internal class StorageLandscapeNameChecker : LandscapeNameChecker {
    private val dir: DocumentFile

    init {
        dir = YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
                ?: throw Exception("Problem accessing my dir")
    }

    override fun isNameTaken(landscapeName: String): Boolean {
        val fileName = PhotoLoader.normalizer.normalize(landscapeName)
        return dir.findFile(fileName) != null
    }
}
