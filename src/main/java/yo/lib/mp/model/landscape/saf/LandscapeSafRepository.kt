/*
 * Stores landscape files inside Storage Access Framework document trees, where a landscape id is
 * the URL string of its directory. Each save or delete runs as a ScopedTask on
 * Clock.coroutineContextBase. Both save tasks hand off to writeText or writeBytes, which return
 * null on success or an RsError naming the step that failed, and the task ends through errorFinish
 * on an error. When a document with the target name already exists, the data is written to a new
 * document first and then swapped in by replaceOldFile.
 */
package yo.lib.mp.model.landscape.saf

import androidx.documentfile.provider.DocumentFile
import app.storage2.DocumentFinder
import platform.AppContext
import runtime.Clock
import rs.core.RsError
import rs.core.p
import rs.core.task.ScopedTask
import rs.core.task.Task2
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeDiskRepository

import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter

class LandscapeSafRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeSafRepository") {
    /**
     * Renames old file to old_* ,renames new file into working name, deletes old file.
     */
    private fun replaceOldFile(oldFile: DocumentFile, newFile: DocumentFile, name: String): RsError? {
        // The old document gets a timestamped name before the new one takes the working name, so
        // the two never share a name during the swap; if this rename fails, nothing is changed and
        // the new_ document stays beside the original.
        if (!oldFile.renameTo("old_${Clock.timestamp()}_${name}")) return RsError("error", IOException("Renaming old file"))
        if (!newFile.renameTo(name)) return RsError("error", IOException("Renaming new file"))
        // A failed delete is only logged because the new document already holds the working name,
        // so the result is still null and an old_ copy may remain.
        if (!oldFile.delete()) {
            p("AuthorLandscape.LandscapeSafRepository", "failed removing ${oldFile.uri}")
        }
        return null
    }

    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewSafLandscapeIdTask()
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        p("AuthorLandscape.LandscapeSafRepository", "deleteLandscape: $landscapeId")
        return object : ScopedTask(Clock.coroutineContextBase) {
            init {
                name = landscapeId
            }

            override fun doRun() {
                // Throws IllegalStateException from inside the task when the id resolves to no
                // document.
                val dir = checkNotNull(DocumentFinder.findFileByUrl(landscapeId))
                val list = dir.listFiles()
                // Each child is deleted on its own and only the result is logged, so one failed
                // delete does not stop the loop, and the directory delete is attempted whatever
                // the children's outcome.
                for (file in list) {
                    val url = file.name
                    p("AuthorLandscape.LandscapeSafRepository", "deleting ${file.delete()} -> $url")
                }
                p("AuthorLandscape.LandscapeSafRepository", "deleting dir ${dir.delete()}")
            }
        }
    }

    override fun saveFile(id: String, fileName: String, text: String): Task2 {
        return object : ScopedTask(Clock.coroutineContextBase) {
            override fun doRun() {
                p("saving $fileName for $id")
                val e = writeText(id, fileName, text)
                if (e != null) {
                    // Returning here skips the success log, which would otherwise print the whole
                    // text.
                    errorFinish(e)
                    return
                }
                p("saved $fileName, text...\n$text")
            }
        }
    }

    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        return object : ScopedTask(Clock.coroutineContextBase) {
            override fun doRun() {
                p("saving $fileName for $id")
                val e = writeBytes(id, data, fileName, mimeType)
                if (e != null) {
                    errorFinish(e)
                    return
                }
                p("saved $fileName")
            }
        }
    }


    /**
     * Example: saving "a.png" when a.png exists creates "new_a.png" and writes the bytes into it.
     * It then renames a.png to "old_<timestamp>_a.png" and new_a.png to "a.png", and deletes the
     * old copy. With no existing a.png, the document is created as "a.png" and no swap happens.
     */
    internal fun writeBytes(id: String, data: ByteArray, fileName: String, mimeType: String): RsError? {
        p("AuthorLandscape.LandscapeSafRepository", "writing $fileName to file")
        val rootDir = DocumentFinder.findFileByUrl(id)
            ?: return RsError("error", "Getting tree uri")
        // Looks up an existing entry with the same name directly in the landscape directory.
        val prevFile = DocumentFinder.findDirectoryInDir(rootDir, fileName)
        val prevFileExists = prevFile != null && prevFile.exists()
        p("AuthorLandscape.LandscapeSafRepository", "prev file exists $prevFileExists")
        val newFile = rootDir.let {
            // The "new_" prefix keeps the existing document untouched until the new data is fully
            // written.
            if (prevFileExists) rootDir.createFile(mimeType, "new_" + fileName) else rootDir.createFile(mimeType, fileName)
        } ?: return RsError("error", "Creating file")
        var out: OutputStream? = null
        try {
            // A null stream is turned into an error, and IOExceptions from write or flush are
            // caught below; the finally block closes the stream on every path.
            out = AppContext.getContext().contentResolver.openOutputStream(newFile.uri)
                ?: return RsError("error", "Opening output stream")
            out.write(data, 0, data.size)
            out.flush()
            p("AuthorLandscape.LandscapeSafRepository", "writing $fileName ok")
        } catch (e: IOException) {
            p("AuthorLandscape.LandscapeSafRepository", "error $e")
            return RsError("error", "Writing to file")
        } finally {
            out?.close()
        }

        // The new file was created as "new_" + fileName only when a previous file existed. This
        // swap gives it the working name, and a failed swap is logged and returned as the error.
        if (prevFile != null && prevFile.exists()) {
            val error = replaceOldFile(prevFile, newFile, fileName)
            p("AuthorLandscape.LandscapeSafRepository", "replacing old file ok=" + (error == null))
            if (error != null) return error
        }

        return null
    }

    /**
     * Works the same way as writeBytes, but writes a string with the fixed MIME type
     * "application/yowindow".
     */
    internal fun writeText(id: String, fileName: String, text: String): RsError? {
        p("AuthorLandscape.LandscapeSafRepository", "writing manifest to file")
        val rootDir = DocumentFinder.findFileByUrl(id)
            ?: return RsError("error", "Getting tree uri")
        val prevFile = DocumentFinder.findDirectoryInDir(rootDir, fileName)
        val prevFileExists = prevFile != null && prevFile.exists()
        p("AuthorLandscape.LandscapeSafRepository", "prev file exists $prevFileExists")
        val newFile = rootDir.let {
            if (prevFileExists) rootDir.createFile("application/yowindow", "new_" + fileName) else rootDir.createFile("application/yowindow", fileName)
        } ?: return RsError("error", "Creating file")

        var out: OutputStream? = null
        try {
            out = AppContext.getContext().contentResolver.openOutputStream(newFile.uri)
                ?: return RsError("error", "Opening output stream")
            // PrintWriter does not throw IOException, so write failures surface only through
            // checkError after close, not in the catch block; the text is encoded in the platform
            // default charset.
            val writer = PrintWriter(out)
            writer.write(text)
            writer.close()
            if (writer.checkError()) return RsError("error", "Writing to file")
            p("AuthorLandscape.LandscapeSafRepository", "writing text ok to " + newFile.uri)
        } catch (e: IOException) {
            p("AuthorLandscape.LandscapeSafRepository", "error $e")
            return RsError("error", "Writing to file")
        } finally {
            out?.close()
        }

        // Same swap as in writeBytes: a new_ document written beside an existing file takes over
        // the working name here.
        if (prevFile != null && prevFile.exists()) {
            val error = replaceOldFile(prevFile, newFile, fileName)
            p("AuthorLandscape.LandscapeSafRepository", "replacing old file ok=" + (error == null))
            if (error != null) return error
        }

        return null
    }
}
