/*
 * Saves a landscape photo on a worker thread through a PhotoSaver chosen at construction. A
 * nonzero dirType picks a file saver for that directory. Otherwise, when SAF is available,
 * document storage is used if the landscape storage is initialized; if not, or without SAF, the
 * file saver takes a fixed type. doStart gives the default view a horizon level, doRun saves, and
 * doFinish stores the saved path on the landscape info.
 */
package app.landscape.task

import app.log2.AppLog
import app.storage.DocumentStorageSaver
import app.storage.FileStorageSaver
import app.storage.PhotoSaver
import app.system.SystemContext
import runtime.Clock
import photo.PhotoData
import photo.PhotoLoader
import rs.core.RsError
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import xb.StorageAccessHolder
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class SaveLandscapeTask(dirType: Int, private val photoData: PhotoData, name: String?) : ScopedTask(Clock.workerThread()) {
    private val saver: PhotoSaver
    private val store: PhotoLoader
    private var savedPath: String? = null

    /**
     * Forwards each assignment to the saver, so it can be set any time before the task runs.
     */
    var overwrite: Boolean = false
        set(value) {
            field = value
            saver.overwrite = value
        }

    init {
        saver = when {
            dirType != 0 -> FileStorageSaver(dirType, photoData, name)
            StorageAccessHolder.isSafAvailable() -> {
                val storage = YoStorage.landscapeStorage
                if (storage.isInitialized()) {
                    // The photo data is flagged for document storage before the
                    // DocumentStorageSaver that reads it is created.
                    photoData.setUseDocumentStorage(true)
                    DocumentStorageSaver(photoData, name)
                } else {
                    FileStorageSaver(6, photoData, name)
                }
            }
            else -> FileStorageSaver(1, photoData, name)
        }
        // This runs during construction, while overwrite still holds its default of false; later
        // assignments to overwrite reach the saver through its setter.
        saver.overwrite = overwrite
        val app = SystemContext.initializer.instance().getContext()
        store = PhotoLoader(app)
    }

    override fun doStart() {
        val info = checkNotNull(this.photoData.landscapeInfo)
        val manifest = info.manifest
        val view = manifest.defaultView
        // An unset horizon level becomes 500 before saving, so the saved default view always
        // carries one.
        if (!view.isHorizonLevelSet) {
            view.horizonLevel = 500
        }
        super.doStart()
    }

    override fun doRun() {
        AppLog.log("SaveLandscapeTask", "doInBackground")
        val timeStart = System.currentTimeMillis()
        savedPath = saver.save()
        // savedPath is still assigned when the save fails; the task finishes with a SaveError
        // instead of succeeding.
        if (!saver.succeeded) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        AppLog.log("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - timeStart)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        AppLog.log("SaveLandscapeTask", "onPostExecute: result=%s", this.savedPath)
        // A failed save stops here, and external photos never get a local path written to their
        // landscape info.
        if (!isSuccess) return

        if (!photoData.isExternal) {
            val photoInfo = photoData.landscapeInfo
            photoInfo?.setLocalPath(this.savedPath)
        }
    }

    companion object
}
