/*
 * Creates landscape tasks for a URI: one task imports a whole directory, the other imports a
 * single file stream.
 */
package valrira

import rs.core.task.ResultTask

object LandscapeTaskFactory {
    fun createImportTask(uri: String): ResultTask<*> {
        return ImportFromDirTask(uri)
    }

    fun createLandscapeTask(uri: String): ResultTask<*> {
        return ValriRaTask(uri)
    }
}
