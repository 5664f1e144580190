package yo.lib.mp.model.landscape

import rs.core.task.CompositeTask

/**
 * Writes the files of an authored photo landscape into its folder: its manifest as the pages left
 * it (landscape.ywlj, as the photo editor saves it), the photo, the sky mask and, when asked, a
 * ".nomedia" file that keeps the folder out of the device's gallery. Only the parts set before the
 * start are written.
 */
class SaveLandscapeToFolderTask(private val repository: LandscapeDiskRepository, val landscapeId: String) : CompositeTask() {
    var photoJpg: ByteArray? = null
    var maskPng: ByteArray? = null
    var includeNomediaFile = false

    init {
        name = "SaveLandscapeToFolderTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        LandscapeInfoCollection.getOrNull(landscapeId)?.let {
            add(repository.saveFile(landscapeId, LandscapeInfo.MANIFEST_FILE_NAME, it.manifest.serializeToString()))
        }
        photoJpg?.let { add(repository.saveFile(landscapeId, it, "photo.jpg", "image/jpeg")) }
        maskPng?.let { add(repository.saveFile(landscapeId, it, "mask.png", "image/png")) }
        if (includeNomediaFile) {
            add(repository.saveFile(landscapeId, ".nomedia", ""))
        }
    }
}
