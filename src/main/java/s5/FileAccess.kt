package s5

import android.content.Context
import android.net.Uri
import java.io.File

/** Whether a file URI can be read now (without storage permission only the app's own files can). */
object FileAccess {
    @JvmStatic
    fun canRead(context: Context, uri: Uri): Boolean {
        val path = uri.path ?: return false
        return File(path).canRead()
    }
}
