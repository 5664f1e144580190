/*
 * Searches a document tree breadth-first for landscape folders in the app's own dir or in a dir
 * named like it. It copies the .yla files found there into app storage, deleting each source after
 * its copy. Directories wait in examinedDirs, and the first match that yields files ends the
 * search. The cancelled flag is checked before each child and each copy, and once set it makes
 * importLandscapes return an empty list.
 */
package valrira

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.analytics.ErrorReporter
import app.util.StreamUtils
import app.storage2.DocumentFinder
import platform.AppContext
import java.io.IOException
import java.util.LinkedList
import rs.core.debug
import rs.core.file.FileUtils
import rs.core.print
import rs.core.severe
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Finds all yla files in the given directory recursively and 
 * copies them to the app storage.
 */
class LandscapeDirImporter {
    /**
     * Pairs a source document with the name of the storage dir type it is copied into.
     */
    class FileTarget(
        @JvmField val file: DocumentFile,
        @JvmField val targetDir: String
    )

    /**
     * Once cancel sets this, nothing resets it: the check at the top of importLandscapes returns
     * before the reset, so every later call returns an empty list.
     */
    private var cancelled = false

    /**
     * Returns false if dirName is missing under dirFile. Otherwise it adds every .yla file there,
     * tagged for the MY dir, and returns true only when at least one was found.
     */
    private fun collectLandscapes(
        dirFile: DocumentFile,
        dirName: String,
        foundFiles: MutableList<FileTarget>,
    ): Boolean {
        val dir = DocumentFinder.findDirectoryInDir(dirFile, dirName) ?: return false
        val landscapeFiles = DocumentFinder.listFilesWithExtension(dir, "yla")
        foundFiles.addAll(
            landscapeFiles.map { file -> FileTarget(file, LandscapeStorage.StorageDirType.MY.value) }
        )
        return landscapeFiles.isNotEmpty()
    }

    fun cancel() {
        print(TAG, "cancel")
        cancelled = true
    }

    fun importLandscapes(
        uri: String
    ): List<FileTarget> {
        if (cancelled) return emptyList()
        cancelled = false
        val storage = YoStorage.landscapeStorage
        val foundFiles = mutableListOf<FileTarget>()
        val examinedDirs = LinkedList<DocumentFile>()
        val context = AppContext.getContext()
        // Returns empty when the URI string does not yield a tree document.
        val rootDirFile = DocumentFile.fromTreeUri(context, Uri.parse(uri)) ?: return emptyList()
        examinedDirs.add(rootDirFile)
        // myDir is the app's own YOWINDOW dir; if the tree contains it, only its "landscape"
        // subfolder is read.
        val myDir = storage.findOrCreateDir(LandscapeStorage.StorageDirType.YOWINDOW) ?: return emptyList()

        var examinedCount = 0
        var done = false


        // Directories are popped from the front and children appended at the back, so a root with
        // children A and B examines A and B before any child of A.
        while (!examinedDirs.isEmpty() && !done) {
            examinedCount++
            val dirFile = examinedDirs.pop()
            val children = dirFile.listFiles()
            for (file in children) {
                if (cancelled) return emptyList()
                // Virtual documents are skipped and never searched.
                if (file.isVirtual) continue
                if (myDir.uri == file.uri) {
                    done = collectLandscapes(
                        dirFile = file,
                        dirName = "landscape",
                        foundFiles = foundFiles
                    )
                    // If the app dir's landscape folder has no files, continue keeps the app dir
                    // itself from being queued and searched.
                    if (done) break
                    continue
                }

                if (file.name == LandscapeStorage.StorageDirType.YOWINDOW.value ||
                    file.name == "YoWindowWeather"
                ) {
                    print(TAG, "importLandscapesFromUri: found yowindow dir ${file.uri}")
                    // The infix or does not short-circuit, so both subfolders are always scanned
                    // and the files of both are added, even when the first one already found some.
                    val found = collectLandscapes(
                        dirFile = file,
                        dirName = "landscape",
                        foundFiles = foundFiles
                    ) or collectLandscapes(
                        dirFile = file,
                        dirName = LandscapeStorage.StorageDirType.MY.value,
                        foundFiles = foundFiles
                    )
                    if (found) {
                        done = true
                        break
                    }
                    // A YOWINDOW-named dir with no landscape files is not searched further.
                    continue
                }

                // Every other non-virtual child is queued, whether it is a file or a directory.
                examinedDirs.addLast(file)
            }
        }

        debug(TAG, "importLandscapesFromUri: examined $examinedCount dirs")

        print(TAG, "importLandscapesFromUri: found ${foundFiles.size} files")

        // copy found files to own storage
        val importedFiles = mutableListOf<FileTarget>()
        for (item in foundFiles) {
            if (cancelled) return emptyList()
            // break ends the copy loop when a target dir cannot be opened, so any files still
            // waiting are neither copied nor returned.
            val dir = storage.findOrCreateDir(LandscapeStorage.fromString(item.targetDir)) ?: break
            val dirName = item.file.name ?: continue
            // A name clash adds the current time in millis: with "storm.yla" already there, the
            // copy is named "storm_<millis>.yla".
            val targetFileName = if (DocumentFinder.findFileInDir(dir, dirName) != null) {
                dirName.replace(".yla", "") + "_${System.currentTimeMillis()}.yla"
            } else {
                dirName
            }
            debug(TAG, "importLandscapesFromUri: importing ${item.file.uri}")
            val targetFile = dir.createFile("application/yowindow", targetFileName)
            if (targetFile == null) {
                ErrorReporter.report(
                    RuntimeException("Importing landscape error: file null")
                )
                continue
            }
            try {
                // An IOException while opening or copying skips only this item, and its source
                // file is kept.
                val outputStream = context.contentResolver.openOutputStream(targetFile.uri, "w")
                if (outputStream != null) outputStream.use {
                    val inputStream = context.contentResolver.openInputStream(item.file.uri)
                    if (inputStream != null) {
                        // A file counts as imported, and its source file is deleted, only after
                        // the copy finishes. If either stream is null, the empty target file is
                        // left behind.
                        inputStream.use { FileUtils.copy(it, outputStream) }
                        StreamUtils.close(outputStream)
                        importedFiles += item
                        // The result of delete is not checked, so a source that cannot be deleted
                        // still counts as imported.
                        item.file.delete()
                    }
                }
            } catch (e: IOException) {
                severe(e)
                continue
            }
        }
        debug(TAG, "importLandscapesFromUri: copied ${importedFiles.size} files")
        return importedFiles
    }

    companion object {
        private const val TAG = "LandscapeDirImportHelper"
    }
}
