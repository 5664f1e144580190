package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.media.input.StreamSource
import platform.AppContext
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saves a photo landscape as one landscape file: a zip of its manifest ("landscape.ywlj"), the
 * photo ("photo.jpg") and the sky mask ("mask.png"). save() gives the saved path, or null.
 */
abstract class PhotoSaver(
    protected val landscapeInfo: LandscapeInfo,
    protected val logTag: String,
    protected val customLandscapeName: String?
) {
    protected val context: Context
        get() = AppContext.context()

    var overwrite = false

    protected var success = false

    val succeeded: Boolean
        get() = success

    abstract fun save(): String?

    protected fun storageDirs(): Disk = Disk

    /**
     * Writes the zip to output and closes it.
     */
    @Throws(IOException::class)
    protected fun writePhoto(output: OutputStream, photo: StreamSource, mask: StreamSource) {
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write(landscapeInfo.manifest.serializeToString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            writeEntry(zip, "photo.jpg", photo)
            writeEntry(zip, "mask.png", mask)
        }
    }

    private fun writeEntry(zip: ZipOutputStream, name: String, source: StreamSource) {
        val input = source.openStream() ?: throw IOException("Failed to open $name")
        zip.putNextEntry(ZipEntry(name))
        input.use { it.copyTo(zip) }
        zip.closeEntry()
    }

    /**
     * A landscape saved under a new name is announced to the gallery; one saved over itself is
     * not announced again.
     */
    protected fun shouldAddToGallery(): Boolean = customLandscapeName != null && !overwrite

    protected fun addToGallery(uri: Uri) {
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }
}
