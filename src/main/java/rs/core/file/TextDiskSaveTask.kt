/*
 * Saves text to a path in steps that keep a complete copy on disk at each stage. It writes
 * path.newFile, moves any existing file to path.oldFile, renames the new file into place and then
 * deletes the backup. If the final rename fails, the backup is moved back before the task ends
 * with an error.
 */
package rs.core.file

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import app.locale.LocaleManager
import rs.core.RsError
import rs.core.severe

class TextDiskSaveTask(path: String, text: String) : FileWriteTask(path, text) {

    override fun doRun() {
        var stream: FileOutputStream? = null
        var errorEvent: RsError? = null
        try {
            val tempFile = File("$path.newFile")
            if (tempFile.exists()) {
                tempFile.delete()
            }
            stream = FileOutputStream(tempFile)
            // toByteArray encodes the text as UTF-8.
            stream.write(text.toByteArray())
            stream.flush()
            stream.close()
            // Cleared after a successful close, so the finally block only closes a stream left
            // open by a failed write.
            stream = null
            val realFile = File(path)
            val oldFile: File?
            if (realFile.exists()) {
                oldFile = File(path + ".oldFile")
                if (oldFile.exists() && !oldFile.delete()) {
                    errorFinish(RsError("error", "Problem removing old backup file " + oldFile.absolutePath))
                    return
                }
                if (!realFile.renameTo(oldFile)) {
                    errorFinish(RsError("error", "Problem creating backup file " + oldFile.absolutePath))
                    return
                }
            } else oldFile = null
            if (!tempFile.renameTo(File(path))) {
                if (oldFile != null && !oldFile.renameTo(realFile)) {
                    // If the restore also fails, nothing is left at path and this exception
                    // propagates out of doRun.
                    throw RuntimeException("Problem restoring from old file " + oldFile.absolutePath)
                }
                errorFinish(RsError("error", "Problem renaming new file " + tempFile.absolutePath))
                return
            }
            oldFile?.delete()
        } catch (e: IOException) {
            errorEvent = RsError("error", LocaleManager.getString("Error"), e.message)
            severe("Failed saving dom, path: $path, e...\n$e")
        } finally {
            try {
                stream?.close()
            } catch (ignored: IOException) {
            }
        }
        if (errorEvent != null) {
            errorFinish(errorEvent)
        }
    }
}
