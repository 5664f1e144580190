package yo.app

import android.net.Uri
import platform.AppContext
import rs.core.task.ScopedTask
import runtime.Clock

/**
 * Reads all bytes behind a content or file URI on the worker; bytes stays null when the URI can't
 * be opened or read.
 */
class UrlBytesLoadTask(private val uri: Uri) : ScopedTask(Clock.workContext()) {
    @Volatile
    var bytes: ByteArray? = null
        private set

    override fun doRun() {
        bytes = try {
            AppContext.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }
}
