/*
 * Saves bytes to a path in three steps: write a timestamped temp file, move any existing file
 * aside, then rename the temp file into place. Any failed step ends the task with an RsError.
 */
package app.file

import runtime.Clock
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileWriter
import rs.core.print

class FileWriteTask internal constructor(private val path: String, data: ByteArray) : BinaryDataTask(data) {

    override fun doRun() {
        val currentFile = DirectoryPath(path)
        // The temp name is the path plus "_" and Clock.now(), so the file at the path is untouched
        // until the write succeeds.
        val tempFileName = path + "_" + Clock.now()
        val tempFile = DirectoryPath(tempFileName)
        if (!FileWriter.writeBytes(tempFile.path, this.data)) {
            var m = "Failed to write temp file " + tempFile.path
            errorFinish(RsError("error", m))
            return
        }
        val oldFileName = path + "_" + Clock.now() + "_old"
        val oldFile = DirectoryPath(oldFileName)
        if (currentFile.exists()) {
            if (!currentFile.renameTo(oldFile)) {
                errorFinish(RsError("error", "Failed renaming old file"))
                return
            }
        }
        val newFile = DirectoryPath(path)
        if (!tempFile.renameTo(newFile)) {
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }
        // oldFile exists only when the earlier rename moved a previous copy aside, so that copy is
        // removed once the new file is in place.
        if (oldFile.exists()) {
            oldFile.delete()
        }
        print("saved binary file to " + path)
    }
}
