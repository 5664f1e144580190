/*
 * Gives byte access to named files of one landscape, whose source the constructor picks once: a
 * content URL, an assets path, a zip file at the local path, or a directory. openEntryStream opens
 * a file from that source, and readFileBytes reads it fully into memory through a markable stream.
 * close releases any open stream and the zip file. Open failures during construction are rethrown
 * as RsError with id fileNotFound or error. The last file name read is remembered for
 * deleteCachedFile.
 */
package app.fenneren

import android.net.Uri
import app.util.StreamUtils
import platform.AppContext
import app.analytics.Logger
import rs.core.RsError
import app.io.ByteStreams
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Opens and reads landscape photo files from a content URL, the assets, a zip file or a directory.
 */
class PhotoFileHelper(private val landscapeInfo: LandscapeInfo) {
    /**
     * Set only when the local path is a regular file; it is opened here and closed by close.
     */
    private var zipFile: ZipFile? = null
    /**
     * Set when the local path is not a regular file, which includes a path that does not exist.
     */
    private var directory: File? = null

    /**
     * Last name passed to readFileBytes; deleteCachedFile removes this file.
     */
    private var lastFileName = ""
    /**
     * At most one of the two URL flags is set, and when either is set, neither zipFile nor
     * directory is.
     */
    private var contentUrl = false
    private var assetsUrl = false
    /**
     * Stream of the read in progress, kept so that close can shut it.
     */
    private var currentStream: InputStream? = null

    init {
        try {
            if (LandscapeInfo.isContentUrl(landscapeInfo.id)) {
                contentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(landscapeInfo.id)) {
                assetsUrl = true

            } else {
                val localPath = landscapeInfo.localPath ?: throw IllegalStateException("Required value was null.")
                val file = File(localPath)
                if (file.isFile) {
                    if (!file.exists()) throw FileNotFoundException("File NOT found " + localPath)
                    zipFile = ZipFile(file.absolutePath)
                } else {
                    directory = file
                }
            }
        } catch (e: FileNotFoundException) {
            throw RsError("fileNotFound", e.message)
        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }


    /**
     * Returns an open stream positioned at the first byte of fileName's data. For a content URL
     * naming a directory, the stream comes from UrlContent. For any other content URL, the URL is
     * read as a zip stream and scanned entry by entry until a name matches. The zip stream itself
     * is then returned, since it now reads that entry's data.
     */
    private fun openEntryStream(fileName: String): InputStream {
        val context = AppContext.getContext()

        if (contentUrl) {
            val landscapeId = landscapeInfo.id
            if (UrlContent.isDirectory(landscapeId)) {
                val stream = UrlContent.openStreamForFileAtContentUrl(landscapeId, fileName).stream as? InputStream
                    ?: throw FileNotFoundException("Can't open file")
                return stream
            } else {
                val stream = context.contentResolver.openInputStream(Uri.parse(landscapeId))
                val zipStream = ZipInputStream(stream)
                var e: ZipEntry?
                while (true) {
                    e = zipStream.nextEntry
                    if (e == null) break
                    if (e.name == fileName) break
                }
                if (e != null) {
                    return zipStream
                }

                // When no entry matches, the zip stream is closed and the names are set as log
                // keys before the throw.
                zipStream.close()
                Logger.instance.setStringKey("contentUrl", landscapeId)
                Logger.instance.setStringKey("fileName", fileName)
                throw IllegalStateException("should not reach this line, file not found")
            }
        } else if (assetsUrl) {
            // The asset path joins localPath and fileName with a slash, for example "a/b" and
            // "c.jpg" give "a/b/c.jpg".
            val assetPath = landscapeInfo.localPath + "/" + fileName
            val stream = AppContext.getContext().assets.open(assetPath)
            return stream
        } else {
            val zipLocal = this.zipFile
            if (zipLocal != null) {
                // Entries are found by exact name, and a missing entry throws
                // IllegalStateException rather than FileNotFoundException.
                val entry = zipLocal.getEntry(fileName)
                if (entry != null) {
                    val stream = zipLocal.getInputStream(entry)
                    return stream
                }
                throw IllegalStateException("zip entry not found")
            }
            // Otherwise the file is read from the directory; a missing file throws
            // FileNotFoundException, which readFileBytes turns into a null result.
            val photoFile = File(directory, fileName)
            if (!photoFile.exists()) {
                Logger.instance.setStringKey("fileName", fileName)
                throw FileNotFoundException("file not found")
            }
            val stream = FileInputStream(photoFile)
            return stream
        }
    }

    /**
     * Tries to go back to the stream's mark. If reset fails, the stream is closed and the same
     * entry is opened again, so either way the returned stream starts at the file's first byte.
     */
    private fun rewindOrReopen(stream: InputStream, fileName: String): InputStream {
        var localStream = stream
        try {
            localStream.reset()
        } catch (e: IOException) {
            StreamUtils.closeQuietly(localStream)
            localStream = openEntryStream(fileName)
        }
        return localStream
    }

    /**
     * Only the directory source is checked on disk. Content URLs, assets and zip files return
     * true, and a missing file only shows when it is opened.
     */
    fun hasFile(fileName: String): Boolean {
        if (this.contentUrl || this.assetsUrl || this.zipFile != null) {
            return true
        } else {
            return File(this.directory, fileName).exists()
        }

    }

    /**
     * Does nothing for a zip source; otherwise it removes lastFileName under directory if that
     * file exists.
     */
    fun deleteCachedFile() {
        if (this.zipFile != null) {
            return
        }
        val localFile = File(this.directory, this.lastFileName)
        if (localFile.exists()) {
            localFile.delete()
        }
    }

    /**
     * A missing file gives null. IllegalArgumentException or IOException while opening becomes
     * RsError fileNotFound. The stream is closed and cleared after all bytes are read.
     */
    fun readFileBytes(fileName: String): ByteArray? {
        lastFileName = fileName

        try {
            val stream = openEntryStream(fileName)
            // Streams that cannot mark are wrapped in BufferedInputStream so that rewindOrReopen
            // can call reset.
            val bufferedStream = if (stream.markSupported()) {
                stream
            } else {
                BufferedInputStream(stream)
            }
            // The read limit is the byte count available without blocking, taken at the start of
            // the stream.
            bufferedStream.mark(bufferedStream.available())

            currentStream = rewindOrReopen(bufferedStream, fileName)
        } catch (e: FileNotFoundException) {
            return null
        } catch (e: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }

        val stream = this.currentStream
        if (stream == null) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }

        var photoData: ByteArray? = ByteStreams.readAllBytes(stream)
        this.currentStream?.close()
        this.currentStream = null
        return photoData
    }

    fun close() {
        // The stream is closed quietly, and an IOException from closing the zip file is ignored.
        StreamUtils.closeQuietly(this.currentStream)
        this.currentStream = null
        try {
            this.zipFile?.close()
        } catch (e: IOException) {
        }
    }
}
