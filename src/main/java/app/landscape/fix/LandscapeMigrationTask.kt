/*
 * Moves landscapes from plain directories into storage-access documents, then rewrites stored
 * landscape ids that pointed at moved sources. doRun copies each folder holding landscape.ywlj and
 * each file ending in yla, deleting a source only after a successful copy and recording it under
 * its file URI. doFinish marks migration done and, if anything moved, swaps matching ids for
 * target document URIs and announces a major storage change.
 */
package app.landscape.fix

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import app.storage2.DocumentFinder
import platform.AppContext
import runtime.Clock
import debug.DebugFlags
import rs.core.file.DirectoryPath
import rs.core.file.findFile
import rs.core.file.FileStreams
import rs.core.p
import rs.core.severe
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import xb.StorageAccessHolder
import storage.PermissionType
import yo.core.options.AppOptions
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

class LandscapeMigrationTask : ScopedTask(Clock.taskScope()) {

    // A landscape copied from a plain file to a storage-access document
    class MovedLandscape(sourceFile: File, targetFile: DocumentFile) {
        private val sourceFile: File
        @JvmField
        var targetDocument: DocumentFile
        /**
         * Only landscape ids exactly equal to this string are rewritten in doFinish, since
         * movedLandscapes is keyed by it.
         */
        val fileUri: String
            get() = "file://" + sourceFile.absolutePath

        init {
            this.sourceFile = sourceFile
            targetDocument = targetFile
        }
    }

    /**
     * Cleared at the start of each doRun and read by doFinish.
     */
    val movedLandscapes: MutableMap<String, MovedLandscape> = LinkedHashMap()

    private val idReplacer = LandscapeIdReplacer()

    private val context: Context
        get() {
            return AppContext.context
        }


    private fun containsLandscape(id: String?): Boolean {
        return movedLandscapes.containsKey(id)
    }

    private fun getTargetPath(landscapeId: String): String {
        // Throws if the id was not moved, so it is only called after containsLandscape accepted
        // the id.
        return checkNotNull(movedLandscapes[landscapeId]).targetDocument.getUri().toString()
    }

    private fun moveFiles(sourceDir: File, targetDir: DocumentFile) {
        p(TAG, "MoveLandscapesToPermittedStorageTask.moveFiles()...")
        // listFiles returns null when the path is not a listable directory, and then nothing is
        // moved.
        sourceDir.listFiles()?.forEach { file ->
            p(TAG, "sourceFile: " + file.absolutePath)
            if (file.isDirectory) {
                // A folder with landscape.ywlj is never also tested as an archive, even when its
                // copy fails.
                if (file.findFile("landscape.ywlj") != null) {
                    if (copyDirectory(file, targetDir)) {
                        file.deleteRecursively()
                    }
                    return@forEach
                }
            }
            // Directories without a landscape file are still checked for an archive name
            if (file.name.endsWith("yla")) {
                // The suffix test has no dot, so any name ending in yla matches; a failed copy
                // keeps the source.
                if (copyFile(file, targetDir)) {
                    file.delete()
                }
            }
        }
    }


    private fun copyDirectory(sourceDir: File, targetDir: DocumentFile): Boolean {
        p(TAG, "doRun: copying " + sourceDir.absolutePath)
        // On a name clash the new directory is named moved_ followed by
        // System.currentTimeMillis().
        val dirName = if (DocumentFinder.findDirectoryInDir(targetDir, name = sourceDir.name) != null)
            "moved_" + System.currentTimeMillis()
        else
            sourceDir.name
        val landscapeDir = checkNotNull(targetDir.createDirectory(dirName))

        p(TAG, "landscapeDir: " + landscapeDir.getUri())
        return try {
            val sourceFiles = sourceDir.listFiles()
            if (sourceFiles == null) {
                return false
            }
            var fileCopied = false
            for (file in sourceFiles) {
                p(TAG, "doRun: copying file " + file.absolutePath)
                var mime: String? = null
                // Only files ending in ywlj, photo.jpg or mask.png are copied, each with its MIME
                // type.
                if (file.name.endsWith("ywlj")) {
                    mime = "application/yowindow"
                } else if (file.name.endsWith("photo.jpg")) {
                    mime = "image/jpeg"
                } else if (file.name.endsWith("mask.png")) {
                    mime = "image/png"
                }
                if (mime != null) {
                    val targetDocument = landscapeDir.createFile(mime, file.name)
                    if (targetDocument != null) {
                        val output: OutputStream = checkNotNull(context.contentResolver.openOutputStream(targetDocument.getUri()))
                        FileStreams.copy(FileInputStream(file), output)
                        p(TAG, "doRun: copied file " + file.absolutePath)
                        fileCopied = true
                    } else {
                        // Failing to create any target file returns false, so moveFiles keeps the
                        // source folder.
                        return false
                    }

                }
            }
            if (fileCopied) {
                p(TAG, "doRun: copied " + sourceDir.absolutePath)
                val movedLandscape = MovedLandscape(sourceDir, landscapeDir)
                movedLandscapes[movedLandscape.fileUri] = movedLandscape
            }
            true
        } catch (e: IOException) {
            // When DebugFlags.debug is set an I/O failure is rethrown as an Error; otherwise it is
            // logged and false keeps the source.
            if (DebugFlags.debug) {
                throw Error(e)
            }
            severe(e)
            false
        }
    }

    private fun copyFile(sourceFile: File, targetDir: DocumentFile): Boolean {
        p(TAG, "doRun: copying " + sourceFile.absolutePath)
        val targetDocument = if (DocumentFinder.findDirectoryInDir(targetDir, name = sourceFile.name) != null)
            targetDir.createFile("application/yowindow", System.currentTimeMillis().toString() + ".yla")
        else
            targetDir.createFile("application/yowindow", sourceFile.name)
        // A null document throws IllegalStateException outside the try, so it is not handled as an
        // IOException.
        checkNotNull(targetDocument)

        p(TAG, "targetDocument: " + targetDocument.getUri())
        return try {
            val output = context.contentResolver.openOutputStream(targetDocument.getUri())
            checkNotNull(output)
            FileStreams.copy(FileInputStream(sourceFile), output)
            val movedLandscape = MovedLandscape(sourceFile, targetDocument)
            movedLandscapes[movedLandscape.fileUri] = movedLandscape
            true
        } catch (e: IOException) {
            if (DebugFlags.debug) {
                throw Error(e)
            }
            severe(e)
            false
        }
    }

    private fun moveFromStorage(path: String, type: LandscapeStorage.StorageDirType) {
        // Nothing moves when the target directory cannot be found or created.
        val targetDir = YoStorage.landscapeStorage.findOrCreateDir(type) ?: return
        moveFiles(File(path), targetDir)
    }

    override fun doFinish(e: TaskEvent) {
        // The flag is set on every finish, including when nothing moved.
        AppOptions.migrationDone = true
        if (movedLandscapes.isEmpty()) {
            return
        }
        // Each id equal to a moved source's file URI becomes the URI of its target document.
        idReplacer.replaceLandscapeIds({ id -> containsLandscape(id) }, { id -> getTargetPath(id as String) })
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun doRun() {
        p(TAG, "doRun")
        movedLandscapes.clear()

        // Legacy landscapes move regardless of legacy storage; the other two directories move only
        // when legacy storage is off.
        if (hasLegacyLandscapes()) {
            p(TAG, "moving authored landscapes from files to saf")
            moveFromStorage(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }

        if (!AppOptions.isLegacyStorage) {
            moveFromStorage(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
            moveFromStorage(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
        }
    }

    companion object {
        private const val TAG = "AuthorLandscape.MoveLandscapesToPermittedStorageTask"

        @JvmStatic
        fun isMoveNeeded(): Boolean {
            // Because && binds tighter than ||, legacy landscapes alone justify a move once
            // storage is initialized, without the permission check.
            return YoStorage.landscapeStorage.isInitialized() &&
                (StorageAccessHolder.permissionPolicy.isGranted(PermissionType.STORAGE) && !AppOptions.isLegacyStorage || hasLegacyLandscapes())
        }

        fun hasLegacyLandscapes(): Boolean {
            // Uses the same tests as moveFiles, returning true at the first match; an unlistable
            // directory counts as empty.
            DirectoryPath(Disk.getStorageDirPath(6)).listFiles()?.forEach { file ->
                if (file.isDirectory && file.findFile("landscape.ywlj") != null) {
                    return true
                }
                if (file.name.endsWith("yla")) {
                    return true
                }
            }
            return false
        }
    }
}
