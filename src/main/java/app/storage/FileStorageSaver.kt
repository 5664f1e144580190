/*
 * Saves a landscape photo as a file in the storageDirs directory picked by dirType. The photo is
 * first written to a temp file. The current file is then renamed to a ".old" backup, the temp file
 * is moved to the target path, and the backup is deleted. When the move fails or the target is
 * occupied, restoreBackup puts the backup back. save returns the target path on success and null
 * otherwise.
 */
package app.storage

import android.os.Build
import app.log2.AppLog
import debug.DebugFlags
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import photo.PhotoData
import photo.PhotoLoader
import app.media.input.BitmapStreamSource
import app.media.input.ByteArrayStreamSource
import app.media.input.SizeStreamSource
import app.media.input.StreamSource
import app.media.input.UriStreamSource
import app.media.input.ZipEntryStreamSource
import app.analytics.Logger
import rs.core.p

class FileStorageSaver(private val dirType: Int, private val photoData: PhotoData, customName: String?) :
    PhotoSaver(checkNotNull(photoData.landscapeInfo), "FileStorageSaver", customName) {

    /**
     * The previous photo data's local path wins over this landscape's own; null when neither has a
     * path.
     */
    private val currentFile: File? by lazy {
        val localPath = photoData.previousPhotoData?.landscapeInfo?.localPath ?: landscapeInfo.localPath
        localPath?.let { File(it) }
    }

    private val backupFile: File? by lazy {
        currentFile?.let { File(it.absolutePath + ".old") }
    }

    /**
     * Named like the target file but placed under a fixed directory type rather than dirType. A
     * leftover from an earlier run is deleted, and a failed delete throws IllegalStateException.
     */
    private val tempFile: File by lazy {
        val name = getTargetFile().name
        val file = storageDirs().getFile(name!!, 5)
        if (file.exists()) {
            AppLog.logDebug("FileStorageSaver", "save: removing previous temp file")
            check(file.delete())
        }
        file
    }

    /**
     * Returns true with nothing to do when there is no current file. It returns false when the
     * rename to the ".old" path fails, so save stops before touching the target.
     */
    private fun backupCurrentFile():Boolean {
        val oldFile = currentFile ?: return true
        val file = File(oldFile.absolutePath)
        val backup = backupFile ?: return false
        AppLog.logDebug("FileStorageSaver", "backupCurrentLandscapeFile: " + backup.absolutePath)
        if (!file.renameTo(backup)) {
            AppLog.logDebug("FileStorageSaver", "save: Can't save old file: " + getTargetFile())
            return false
        }
        return true
    }

    /**
     * Moves the backup back only when the original path is empty, so an existing file there is
     * never overwritten; a failed rename is only logged.
     */
    private fun restoreBackup() {
        tempFile.delete()
        val oldFile = currentFile ?: return
        val backup = backupFile ?: return
        if (backup.exists() && !oldFile.exists() && !backup.renameTo(oldFile)) {
            AppLog.logDebug("FileStorageSaver", "save: Can't restore old file: " + oldFile.absolutePath)
        }
    }

    /**
     * Used only when photoData.bytes is null. It needs photoData.uri even on the zip branch, where
     * the photo is the photo.jpg entry of the current file.
     */
    private fun openPhotoStream(): StreamSource {
        val previousUri = checkNotNull(photoData.uri)
        return if (photoData.isDocument()) {
            UriStreamSource(context, previousUri)
        } else {
            val oldFile = currentFile ?: throw IOException("Failed to open old file")
            val zipFile = ZipFile(oldFile.absolutePath)
            val entry = zipFile.getEntry("photo.jpg")
            ZipEntryStreamSource(entry!!, zipFile)
        }
    }

    /**
     * A custom name parsed by PhotoLoader.parseId wins. Without one, the target keeps the current
     * file's name, placed in the dirType directory.
     */
    private fun getTargetFile(): File {
        val fileName = customLandscapeName?.let { PhotoLoader.parseId(it) } ?: checkNotNull(currentFile?.name)
        return storageDirs().getFile(fileName, dirType)
    }

    /**
     * A missing or undeletable thumbnail is only logged and does not stop the save.
     */
    private fun deleteThumbnail() {
        val oldFile = currentFile ?: return
        val thumbFile = File(storageDirs().getDir(3), oldFile.name + ".thumb_new2")
        if (thumbFile.exists()) {
            AppLog.logDebug("FileStorageSaver", "save: deleting thumb %s", thumbFile.absolutePath)
            if (!thumbFile.delete()) {
                AppLog.logDebug("FileStorageSaver", "save: Can't delete existing thumbnail!")
            }
        }
    }

    override fun save():String? {
        AppLog.logDebug("FileStorageSaver", "save")

        try {
            checkNotNull(getTargetFile().parentFile).mkdirs()
            deleteThumbnail()
            checkNotNull(tempFile.parentFile).mkdirs()
            val outputStream = FileOutputStream(tempFile)
            outputStream.use {
                val photoStream = photoData.bytes?.let { ByteArrayStreamSource(it) } ?: openPhotoStream()
                AppLog.logDebug("FileStorageSaver", "save: writing to %s", tempFile.absolutePath)
                AppLog.logDebug("FileStorageSaver", "save: using photo bytes stream $photoStream")
                writePhoto(
                    outputStream,
                    photoStream,
                    photoData.bitmap?.let { BitmapStreamSource(it) }
                        ?: checkNotNull(photoData.fallbackBitmap).let { SizeStreamSource(it.width, it.height) }
                )
            }
            // Writing is finished before the current file is touched, so a failed write leaves the
            // current file in place.
            val backupResult = backupCurrentFile()
            if (!backupResult) return null
            // The target path can still be occupied after the backup, for example when a custom
            // name matches another file. In that case the save is refused and the backup restored
            // rather than overwriting that file.
            if (getTargetFile().exists()) {
                AppLog.logDebug("FileStorageSaver", "save: file ${getTargetFile().name} already exists")
                restoreBackup()
                throw IOException("File ${getTargetFile().absolutePath} already exists")
            }
            AppLog.logDebug("FileStorageSaver", "save: renaming temp file to ${getTargetFile().absolutePath}")
            // From API 26, Files.move with REPLACE_EXISTING throws IOException on failure; older
            // versions use File.renameTo, which returns false instead. Both failure paths restore
            // the backup and return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val resultPath = Files.move(
                        tempFile.toPath(),
                        getTargetFile().toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                    p("result path: $resultPath")
                } catch (e: IOException) {
                    AppLog.logInfo("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                    restoreBackup()
                    return null
                }
            } else {
                if (!tempFile.renameTo(getTargetFile())) {
                    AppLog.logInfo("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                    restoreBackup()
                    return null
                }
            }
            // The backup is deleted only after the new file is in place; a failed move restores
            // the ".old" copy to its path.
            backupFile?.let {
                AppLog.logDebug("FileStorageSaver", "save: removing previous file")
                it.delete()
            }
            if (shouldAddToGallery()) {
                addToGallery(checkNotNull(photoData.uri))
            }
            success = true
            return getTargetFile().absolutePath
        } catch (e: Exception) {
            AppLog.logDebug("FileStorageSaver", "save: error - %s", e.message)
            e.printStackTrace()
            if (!DebugFlags.debug) {
                Logger.put("photoData", photoData.toString())
                Logger.recordException(e)
            }
            if (DebugFlags.debug) throw Error(e)
        }
        return null
    }
}
