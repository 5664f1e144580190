package app.image

import android.net.Uri
import app.files.ContentFile
import platform.AppContext
import runtime.Clock
import java.io.File
import rs.core.task.ScopedTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent

class ThumbnailTask(private val uri: Uri, private val width: Int, private val height: Int, private val landscapeInfo: LandscapeInfo, private val thumbnailPath: String) : ScopedTask(Clock.scope()) {
    var resultUri: String? = null
        private set

    private fun resolveFile(url: Uri): File? {
        val helper = LandscapeThumbnailHelper()
        return helper.createPhotoThumbnail(url, landscapeInfo, width, height, thumbnailPath)
    }

    override fun doRun() {
        if (uri.scheme?.startsWith("content") == true) {
            // When ContentFile cannot be opened, the task ends here with no result; it does not
            // fall through to the archive path.
            val file = ContentFile.fromUri(AppContext.getContext(), uri) ?: return
            if (file.isDirectory) {
                // Directory landscape: the thumbnail is made from its photo.jpg
                val photoFile = UrlContent.findFileInContentUrl(uri, "photo.jpg") ?: return
                var thumbFile = resolveFile(photoFile.uri) ?: return
                resultUri = "file://" + thumbFile.absolutePath
                return
            }
        }
        if (uri.scheme?.startsWith("file") == true) {
            val path = uri.toString().replace("file://", "")
            val file = File(path)
            if (file.isDirectory) {
                // Directory landscape: the thumbnail is made from its photo.jpg
                val fakeUri = Uri.parse("file://" + File(file, "photo.jpg").absolutePath)
                var thumbFile = resolveFile(fakeUri) ?: return
                resultUri = "file://" + thumbFile.absolutePath
                return
            }
        }

        val helper = LandscapeThumbnailHelper()
        val file = helper.createArchiveThumbnail(uri, landscapeInfo, width, height, thumbnailPath)
        resultUri = if (file != null) {
            val path = file.absolutePath
            if (path != null) "file://" + path else null
        } else null
    }
}
