package app.image

import android.net.Uri
import runtime.Clock
import rs.core.task.ScopedTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the thumbnail file of a landscape archive off the main thread. thumbnailPath is the file
 * once made, null when the archive held no photo.
 */
class LandscapeThumbnailTask(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val info: LandscapeInfo,
    private val targetPath: String
) : ScopedTask(Clock.scope()) {
    var thumbnailPath: String? = null
        private set

    init {
        name = "LandscapeThumbnailTask, uri=$uri"
    }

    override fun doRun() {
        val file = LandscapeThumbnailHelper().createArchiveThumbnail(uri, info, width, height, targetPath)
        thumbnailPath = file?.path
    }
}
