/*
 * Downloads a remote landscape's manifest as JSON and flags the landscape for redownload when the
 * server copy's version is newer than the stored one. doInit rejects non-remote ids, then queues
 * one download; its finish callback passes the parsed object back to the owner for the version
 * check.
 */
package landscape2

import app.json.JsonDownloadTask
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDownloadTask(private val landscapeId: String) : CompositeTask() {

    private fun addPhotoDownload() {
        val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(landscapeId), "landscape.ywlj")
        val downloadTask = JsonDownloadTask(url)
        downloadTask.onFinishCallback = DownloadFinishListener(downloadTask, this)
        add(downloadTask, false, "successive")
    }

    private fun checkManifestVersion(manifest: JsonObject) {
        // A missing version counts as 1; e.g. stored 1 and server 3 sets the flag, while stored 3
        // and server 3 changes nothing.
        val version = JsonUtils.getIntOr(manifest, "version", 1)
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.manifest.version < version) {
            info.setRedownloadPending(true)
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        if (!LandscapeInfo.isRemote(landscapeId)) {
            Logger.setContext("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        addPhotoDownload()
    }

    private class DownloadFinishListener(
        private val downloadTask: JsonDownloadTask,
        owner: LandscapeDownloadTask
    ) : Task2.FinishCallback {
        private val owner = owner

        override fun onFinish(event: TaskEvent) {
            // A failed download ends quietly, leaving the stored info untouched.
            if (!downloadTask.isSuccess()) {
                return
            }
            owner.checkManifestVersion(checkNotNull(downloadTask.getJsonObject()))
        }
    }
}
