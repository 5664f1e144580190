/*
 * Saves a landscape photo as a document in the MY landscape storage directory. The photo is
 * written into a fresh temp document, and the current document is renamed aside with a time
 * suffix. The temp document then takes the target name, and the renamed old document is deleted.
 * On any failure the temp document is deleted and the old document gets its name back. The
 * directory, temp document and target name are lazy and are resolved on first use inside save.
 */
package app.storage

import androidx.documentfile.provider.DocumentFile
import app.log2.AppLog
import debug.DebugFlags
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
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
import rs.core.file.FileUtils
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class DocumentStorageSaver(private val photoData: PhotoData, customName: String?) :
    PhotoSaver(checkNotNull(photoData.landscapeInfo), "DocumentStorageSaver", customName) {

    /**
     * These three fields record what save has changed so far, so its catch block knows what to
     * undo.
     */
    private var previousDocument: DocumentFile? = null
    private var previousDocumentName: String? = null
    private var pendingTempDocument: DocumentFile? = null

    /**
     * Renames the current document to its name plus "." and the current time in milliseconds. It
     * returns false when there is no current document or the rename fails. previousDocument is set
     * before the rename, but previousDocumentName is set only after a successful one, so the
     * restore in save renames only a document that was really moved.
     */
    private fun renameCurrentDocument(): Boolean {
        val currentDocument = findCurrentDocument() ?: return false
        val oldName = currentDocument.name ?: return false
        previousDocument = currentDocument
        val newName = "$oldName.${System.currentTimeMillis()}"
        AppLog.logDebug("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName)
        return currentDocument.renameTo(newName).also { if (it) previousDocumentName = oldName }
    }

    /**
     * A document that still holds the target name is first moved aside under a timestamped name,
     * so the temp document can take the name, and is then deleted. A failed rename throws
     * IllegalStateException, which save catches. Afterwards photoData.uri points at the renamed
     * temp document.
     */
    private fun renameTempDocumentToCurrent() {
        val name = tempName
        val file = myDirectory.findFile(name)
        if (file != null) {
            AppLog.logDebug(logTag, "renameTempDocumentToCurrent: $name file already exists")
            check(file.renameTo("$name.${System.currentTimeMillis()}"))
            check(tempDocument.renameTo(name))
            file.delete()
        } else {
            check(tempDocument.renameTo(name))
        }
        AppLog.logMp(logTag, "renameTempDocumentToCurrent: -> ${tempDocument.uri}")
        photoData.uri = tempDocument.uri
    }

    private val myDirectory: DocumentFile by lazy {
        YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            ?: throw IOException("Unable to open my directory")
    }

    /**
     * The millisecond prefix keeps the temp name apart from the target name; any leftover with the
     * same name is deleted first.
     */
    private val tempDocument: DocumentFile by lazy {
        val name = System.currentTimeMillis().toString() + "_" + tempName
        myDirectory.findFile(name)?.delete()
        myDirectory.createFile("application/yowindow", name)
            ?: throw IOException("Failed to create document $name")
    }

    /**
     * A custom name, parsed by PhotoLoader.parseId, wins. Otherwise the current document's name is
     * reused, which throws when there is no current document.
     */
    private val tempName: String by lazy {
        customName?.let { PhotoLoader.parseId(it) } ?: checkNotNull(findCurrentDocument()?.name)
    }

    /**
     * Copies the content behind photoData.sourceUri into a local file, deleting any older copy
     * first, because ZipFile needs a file path rather than a stream.
     */
    private val backupFile: File by lazy {
        val file = storageDirs().getFile(tempName, 5)
        file.parentFile?.mkdirs()
        file.delete()
        FileOutputStream(file).use { fos ->
            val sourceUri = checkNotNull(photoData.sourceUri)
            val fd = context.contentResolver.openFileDescriptor(sourceUri, "r") ?: throw IOException("Failed to open FD")
            fd.use {
                FileInputStream(fd.fileDescriptor).use { fis ->
                    AppLog.logDebug("DocumentStorageSaver", "backupPreviousDocument: to %s", file.absolutePath)
                    FileUtils.copy(fis, fos)
                }
            }
        }
        file
    }

    /**
     * Used only when photoData.bytes is null. A document photo is read from its URI; anything else
     * is read as the photo.jpg entry of the copied zip.
     */
    private fun openPhotoStream(): StreamSource {
        return if (photoData.isDocument()) {
            UriStreamSource(context, checkNotNull(photoData.uri))
        } else {
            val zipFileEntry = ZipFile(backupFile.absolutePath)
            val entry = zipFileEntry.getEntry("photo.jpg")
            ZipEntryStreamSource(entry!!, zipFileEntry)
        }
    }

    /**
     * Returns null for a document with no previous photo data. Otherwise it looks in the MY
     * directory for a document named like the previous or current source URI, and may still return
     * null when none is found.
     */
    private fun findCurrentDocument(): DocumentFile? {
        if (photoData.isDocument() && photoData.previousPhotoData == null) return null
        val uri = checkNotNull(photoData.previousPhotoData?.sourceUri ?: photoData.sourceUri)
        val document = DocumentFile.fromSingleUri(context, uri) ?: throw IOException("Failed to open document")
        val name = document.name ?: throw IOException("Failed get document name")
        return myDirectory.findFile(name)
    }

    override fun save(): String? {
        AppLog.logMp("DocumentStorageSaver", "save: customLandscapeName=$customLandscapeName")
        try {
            AppLog.logMp("DocumentStorageSaver", "save: writing to %s", tempDocument.uri)
            pendingTempDocument = tempDocument
            val fos =
                context.contentResolver.openOutputStream(tempDocument.uri)
                    ?: throw IOException("Failed to open OutputStream")

            val photoStream = photoData.bytes?.let { ByteArrayStreamSource(it) } ?: openPhotoStream()
            AppLog.logDebug("DocumentStorageSaver", "save: using photo bytes stream $photoStream")
            fos.use {
                writePhoto(
                    fos,
                    photoStream,
                    photoData.bitmap?.let { BitmapStreamSource(it) }
                        ?: checkNotNull(photoData.fallbackBitmap).let { SizeStreamSource(it.width, it.height) }
                )

                fos.flush()
            }
            // Order matters: the old document is moved aside before the temp document takes its
            // name, and it is deleted only after that, so a failure before then leaves the old
            // content recoverable.
            renameCurrentDocument()
            renameTempDocumentToCurrent()
            pendingTempDocument = null
            previousDocumentName = null
            previousDocument?.let {
                AppLog.logDebug("DocumentStorageSaver", "save: removing previous file ${it.name}")
                it.delete()
                previousDocument = null
            }

            if (shouldAddToGallery()) {
                addToGallery(checkNotNull(photoData.uri))
            }

            success = true
        } catch (e: Exception) {
            AppLog.logDebug("DocumentStorageSaver", "save: error - ${e.message}")
            pendingTempDocument?.delete()
            pendingTempDocument = null
            previousDocument?.let { doc -> previousDocumentName?.let { doc.renameTo(it) } }
            previousDocument = null
            previousDocumentName = null
            e.printStackTrace()
            val error = RuntimeException("Error saving landscape", e)
            if (!DebugFlags.debug) {
                Logger.put("photoData", photoData.toString())
                Logger.recordException(error)
            }
            if (DebugFlags.debug) throw Error(error)
        }
        // The result is null in every path; only the success flag set above tells the outcomes
        // apart.
        return null
    }
}
