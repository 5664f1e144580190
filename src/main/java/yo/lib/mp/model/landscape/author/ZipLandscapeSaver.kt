package yo.lib.mp.model.landscape.author

import app.util.StreamUtils
import runtime.Clock
import rs.core.debug
import rs.core.error
import rs.core.print
import rs.core.severe
import rs.core.file.DirectoryPath
import yo.core.options.AppOptions
import yo.lib.mp.model.landscape.LandscapeUtils
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipLandscapeSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray
) {

    private fun writeToZip(outputStream: OutputStream) {
        debug(logTag, "writeToZip")
        // Exceptions while writing are logged and rethrown here, so save() fails instead of
        // renaming the temp file into place.
        val zipOutputStream = ZipOutputStream(BufferedOutputStream(outputStream))
        try {
            zipOutputStream.setLevel(ZipOutputStream.STORED)
            val zipEntry = ZipEntry("landscape.ywlj")
            // ZipOutputStream rejects a STORED entry whose size, compressed size or CRC is unset,
            // so each entry is configured before putNextEntry.
            zipEntry.method = ZipEntry.STORED
            debug(logTag, "writeToZip: writing manifest blob ...")
            // The manifest is encoded once, so the CRC and size are computed over exactly the
            // bytes that get written.
            val manifestBytes = manifestJson.toByteArray(charset("utf-8"))
            configureBlobZipEntry(manifestBytes, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, manifestBytes)
            val photoZipEntry = ZipEntry("photo.jpg")
            photoZipEntry.method = ZipEntry.STORED
            debug(logTag, "writeToZip: writing photo blob entry ...")
            configureBlobZipEntry(photo, photoZipEntry)
            zipOutputStream.putNextEntry(photoZipEntry)
            writeBlob(zipOutputStream, photo)
            val maskZipEntry = ZipEntry("mask.png")
            maskZipEntry.method = ZipEntry.STORED
            debug(logTag, "writeToZip: writeToZip mask blob entry ...")
            configureBlobZipEntry(mask, maskZipEntry)
            zipOutputStream.putNextEntry(maskZipEntry)
            writeBlob(zipOutputStream, mask)
            zipOutputStream.flush()
            // putNextEntry closes the previous entry by itself, so only the last entry needs an
            // explicit closeEntry.
            zipOutputStream.closeEntry()
        } catch (e: Exception) {
            error(logTag, "failed saving")
            severe(e)
            throw e
        } finally {
            // Closing the zip stream writes the central directory and also closes the file stream
            // beneath it.
            StreamUtils.closeQuietly(zipOutputStream)
        }
        debug(logTag, "writeToZip: finished")
    }

    fun save(): String? {
        try {
            var photoId = landscapeId
            if (photoId == null) {
                //find free names for landscape and photo
                val name = LandscapeUtils.findLandscapeName {
                    DirectoryPath(
                        LandscapeUtils.getAuthoredLandscapesDir().path,
                        it + ".yla"
                    ).exists()
                }
                if (name != null) {
                    AppOptions.writeCounter(name.counter)
                    photoId = "file://" + DirectoryPath(
                        LandscapeUtils.getAuthoredLandscapesDir().path,
                        name.name + ".yla"
                    ).path
                }
            }
            if (photoId == null) {
                return null
            }

            val filePath = photoId.replace("file://", "")
            // Writing to a sibling temp file first leaves the existing landscape untouched if
            // writing throws.
            val outFilePath = DirectoryPath(filePath + "_" + Clock.timestamp())
            if (outFilePath.exists()) {
                print(logTag, "removing existing temp landscape ... ")
                if (!outFilePath.delete()) {
                    return null
                }
            }
            print(logTag, "writing to temp file ${outFilePath.path}")
            val outputStream: OutputStream = FileOutputStream(outFilePath.path)
            writeToZip(outputStream)
            outputStream.flush()
            val inLandscapePath = DirectoryPath(filePath)
            // The current file is moved to this backup name so that the temp file can take its
            // place.
            val oldLandscapePath = DirectoryPath(filePath + "_" + Clock.timestamp() + "_old")
            if (inLandscapePath.exists()) {
                print(logTag, "renaming old landscape file")
                if (!inLandscapePath.renameTo(oldLandscapePath)) {
                    print(logTag, "failed renaming!")
                    return null
                }
            }
            print(logTag, "renaming temp file to normal")
            // Only a successful rename deletes the backup; after a failed rename the backup stays
            // and the failure is just logged.
            if (!outFilePath.renameTo(DirectoryPath(filePath))) {
                print(logTag, "failed renaming!")
            } else {
                if (oldLandscapePath.exists()) {
                    print(logTag, "deleting old file backup")
                    oldLandscapePath.delete()
                }
            }
            return photoId
        } catch (e: Exception) {
            return null
        }
    }

    companion object {
        private const val logTag = "ZipLandscapeSaver"

        /**
         * Stored data is not compressed, so size and compressedSize are equal; for a 3-byte array
         * both are 3, and the CRC covers the whole array.
         */
        fun configureBlobZipEntry(bytes: ByteArray, zipEntry: ZipEntry) {
            val crc = CRC32()
            val size = bytes.size.toLong()
            crc.update(bytes, 0, bytes.size)
            zipEntry.size = size
            zipEntry.compressedSize = size
            zipEntry.crc = crc.value
        }

        @Throws(IOException::class)
        fun writeBlob(outputStream: OutputStream, bytes: ByteArray) {
            outputStream.write(bytes, 0, bytes.size)
            // Each blob is flushed right after it is written.
            outputStream.flush()
            debug(logTag, "writePhotoBlob: ${bytes.size} bytes written")
        }
    }
}
