package app.debug

import java.io.File
import platform.AppContext

/**
 * The debug menu's video capture: each capture() saves the window's current frame, through
 * saveFrame, as the next numbered picture (video_capture/frame_0001.jpg, ...) in the app's files
 * folder, to be joined into a video.
 */
class VideoCapture(private val saveFrame: (path: String) -> Unit) {
    private var frameCount = 0

    fun capture() {
        frameCount++
        val dir = File(AppContext.getContext().filesDir, "video_capture")
        dir.mkdirs()
        saveFrame(File(dir, String.format("frame_%04d.jpg", frameCount)).absolutePath)
    }
}
