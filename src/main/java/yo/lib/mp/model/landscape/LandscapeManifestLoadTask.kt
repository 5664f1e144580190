/*
 * Resolves the manifest for a landscape id and records it in the shared LandscapeInfoCollection
 * entry. Ids that are local or content URLs are read from disk directly. Other ids first download
 * "landscape.ywlj" into the landscape's cache directory, and that directory is then read from
 * disk. Each step is added as a "successive" child of the composite task. The download callback
 * sets wasDownloaded before afterDownload queues the disk read, so onManifestLoaded sees the final
 * value.
 */
package yo.lib.mp.model.landscape

import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadTask
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.time.TimeUtils

/**
 * Loads landscape manifest, downloading it from server when needed.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {

    /**
     * Copied from the download subtask when it finishes; it stays false for local and content-URL
     * ids, and only when it is true does onManifestLoaded stamp serverVersionCheckTimestamp.
     */
    var wasDownloaded: Boolean = false

    private fun addDiskLoadTask(contentUrl: String) {
        val t = LandscapeManifestDiskLoadTask(contentUrl)
        t.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // A failed disk read is only printed, so no LandscapeInfo is created or updated
                // for this id.
                if (!t.isSuccess) {
                    print("LandscapeManifestLoadTask.onFinish, error=${t.error}")
                    return
                }
                // A successful disk read must carry a result, and checkNotNull throws if it does
                // not.
                onManifestLoaded(checkNotNull(t.result), t.parentUrl)
            }
        })
        add(t, false, "successive")
    }

    private fun afterDownload() {
        val contentPath: String = composeLandscapeDirUrl()
        addDiskLoadTask(contentPath)
    }

    private fun composeLandscapeDirUrl(): String {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val landscapeDirPath = LandscapeServer.resolveCachePath(shortId)
        val url = "file://" + DirectoryPath(landscapeDirPath).path
        return url
    }


    private fun load(forManualDownload: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
        } else if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
        } else {
            val shortId = LandscapeServer.parseShortId(landscapeId)
            val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
            val landscapeDirPath = LandscapeServer.resolveCachePath(shortId)
            val path = DirectoryPath(landscapeDirPath)
            val t = FileDownloadTask(url, path)
            t.manual = forManualDownload
            // The disk read is queued only when the download succeeds; on failure only
            // wasDownloaded is updated and no further subtask is added.
            t.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    wasDownloaded = t.wasDownloaded
                    if (t.isSuccess) {
                        afterDownload()
                    }
                }
            }
            add(t, false, "successive")
        }
    }

    /**
     * Creates and registers a LandscapeInfo when the collection has none for this id, so a
     * manifest for an unknown id still ends up in the collection.
     */
    internal fun onManifestLoaded(manifest: LandscapeManifest, parentUrl: String) {
        var info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.setManifest(manifest)
        // Checks that setManifest actually gave the default view a manifest and throws otherwise,
        // before any path or timestamp is recorded.
        if (!info.defaultView.hasManifest) throw IllegalStateException("info.defaultView Manifest missing")
        if (parentUrl.startsWith("file://")) {
            info.localPath = parentUrl.replace("file://", "")
        } else if (parentUrl.startsWith("assets://")) {
            info.localPath = parentUrl.replace("assets://", "")
        }
        if (wasDownloaded) {
            info.serverVersionCheckTimestamp = TimeUtils.getCurrentTime()
        }
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    /**
     * For every id that isLocal rejects, including content-URL ids, the cached landscape directory
     * is deleted before loading again, so a retry starts from an empty cache.
     */
    override fun doRetry(isManual: Boolean) {
        if (!LandscapeInfo.isLocal(landscapeId))
        {
            val landscapeDirUrl = composeLandscapeDirUrl().substring(7) // remove "file://"
            val path = DirectoryPath(landscapeDirUrl)
            if (path.exists()) path.delete()
        }
        load(isManual)
    }

}
