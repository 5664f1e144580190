/*
 * Scoped task that deletes one landscape's cache directory, found from the short form of its id,
 * and logs a failed delete rather than throwing.
 */
package landscape2

import runtime.Clock
import app.analytics.Logger
import rs.core.file.DirectoryPath
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDeleteTask(private val landscapeId: String) : ScopedTask(Clock.taskScope()) {

    override fun doFinish(e: TaskEvent) {
    }

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val dirPath = LandscapeServer.resolveCachePath( shortId)
        val downloadDir = DirectoryPath(dirPath)
        if (!downloadDir.delete()) {
            // Context is set first so the recorded exception carries the path.
            Logger.setContext("downloadDir", downloadDir.path)
            Logger.recordException(IllegalStateException("landscape delete failed"))
        }
    }
}
