/*
 * Opens a landscape from a URI: it reuses or registers a LandscapeInfo keyed by the URI string and
 * publishes it in OpenState. If the info has no manifest, a disk-load child task fetches it, and
 * updateState runs from that task's finish callback. Otherwise updateState runs at once.
 */
package app.landscape.task

import android.net.Uri
import app.log2.AppLog
import opening.OpenState
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    private var info: LandscapeInfo? = null
    val state = OpenState()

    override fun doInit() {
        AppLog.d("OpenLandscapeTask", "opening $uri ...")
        val id = uri.toString()
        // An unknown id gets a fresh LandscapeInfo, which is registered below so later opens of
        // the same URI share that instance.
        val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id)
        this.info = info
        if (LandscapeInfoCollection.getOrNull(id) == null) {
            LandscapeInfoCollection.put(info)
        }
        this.state.info = info
        if (!info.hasManifest) {
            val loadTask = LandscapeManifestDiskLoadTask(id)
            loadTask.onFinishSignal.on { _: TaskEvent ->
                this.onManifestLoaded(loadTask, info)
            }
            add(loadTask)
        } else {
            updateState()
        }
    }

    private fun onManifestLoaded(task: LandscapeManifestDiskLoadTask, info: LandscapeInfo) {
        // A null result leaves the info without a manifest, so updateState then marks the state as
        // not ready.
        val manifest = task.result
        if (manifest != null) {
            info.setManifest(manifest)
        }
        updateState()
    }

    /**
     * isReady ends true only when the info has a manifest; otherwise needsLoad and isContentUri
     * keep whatever values they had.
     */
    private fun updateState() {
        state.isReady = true
        val info = info
        if (info != null && info.hasManifest) {
            state.needsLoad = false
            state.isContentUri = uri.scheme == "content"
        } else {
            state.isReady = false
        }
    }

}
