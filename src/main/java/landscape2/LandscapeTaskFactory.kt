/*
 * Chooses the loader for a landscape id. Ids starting with "#" are rejected after logging.
 * Absolute paths and URIs load through FenneRenLoadTask, and any other id goes through
 * LandscapeClassLoadTask.
 */
package landscape2

import landscape4.LandscapeContext
import app.analytics.Logger
import rs.core.file.FileUtils

object LandscapeTaskFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask {
        var landscapeId = landscapeId
        if (landscapeId.startsWith("#")) {
            Logger.setExtra("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        if (landscapeId.startsWith("/")) {
            landscapeId = "file://" + landscapeId
            return FenneRenLoadTask(context, landscapeId)
        }
        if (FileUtils.isUri(landscapeId)) {
            return FenneRenLoadTask(context, landscapeId)
        }
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
