/*
 * Declares storage for user landscapes: getting a new id, saving text or binary files under an id,
 * and deleting a landscape, each returned as a task for the caller to run. Subclasses can use the
 * inner delete task. It removes the directory at the given path and logs a failed delete as an
 * exception instead of throwing.
 */
package yo.lib.mp.model.landscape

import runtime.Clock
import app.analytics.Logger
import rs.core.file.DirectoryPath
import rs.core.print
import rs.core.task.ScopedTask
import rs.core.task.Task2

abstract class LandscapeDiskRepository(private val logTag: String) {

    abstract fun acquireNewId(): AcquireNewLandscapeIdTask?

    abstract fun saveFile(id: String, fileName: String, text: String): Task2

    abstract fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2

    abstract fun deleteLandscape(landscapeId: String): Task2

    protected inner class AsyncDeleteFileStorageLandscapeTask(val uri: String) : ScopedTask(Clock.scope()) {
        init {
            name = "delete $uri"
        }

        override fun doRun() {
            print(this@LandscapeDiskRepository.logTag, "Deleting obsolete landscape, absolutePath=$uri")
            val directoryPath = DirectoryPath(uri)
            val success = directoryPath.delete()
            if (!success) Logger.instance.recordException(IllegalStateException("Delete of file or dir failed. absolutePath=$uri"))
            print(this@LandscapeDiskRepository.logTag, "Delete ok")
        }
    }

}
