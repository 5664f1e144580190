/*
 * Builds JPEG thumbnail files for landscapes, either from the "photo.jpg" entry inside a landscape
 * zip archive or from a standalone photo URI. Both public entry points decode a downsampled bitmap
 * and crop it to the requested size with the EXIF orientation applied. They then rotate it by the
 * manifest's default view rotation and write it at JPEG quality 80 to the given path. The archive
 * path passes its inputs through the width, height and sourceUri fields and its result through
 * bitmap, so createArchiveThumbnail must set them before loadPhotoFromArchive runs, and one
 * instance should not serve two calls at once. A file already present at the thumbnail path is
 * returned as is, without decoding.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import app.bitmap.GlScreenshot
import app.device.info.DeviceUtils
import graphics.ExifHelper
import display.ScreenSize
import app.media.input.FileStreamSource
import app.media.input.InputStreamHelper
import app.media.input.StreamSource
import app.media.input.UriStreamSource
import app.media.input.ZipUriStreamSource
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import photo.PhotoLoader
import app.analytics.ErrorReporter
import rs.core.file.FileUtils
import app.analytics.Logger
import app.system.SystemContext
import app.util.StreamUtils
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeThumbnailHelper() {
    private val context: Context = SystemContext.getInitializer().appContext
    private val cache: PhotoLoader
    /**
     * Target thumbnail size and archive URI, set by the public methods and read by
     * loadPhotoFromArchive; bitmap holds the decoded archive photo until recycleBitmap frees it.
     */
    private var width = 0
    private var height = 0
    private var bitmap: Bitmap? = null
    private var sourceUri: Uri? = null

    init {
        cache = PhotoLoader(context)
    }

    /**
     * Finds the entry named exactly photo.jpg and decodes it into bitmap, returning true as soon
     * as a bitmap exists. content URIs cannot be opened as a ZipFile, so that archive is scanned
     * as a stream and the entry is reopened through ZipUriStreamSource. Other URIs are treated as
     * local file paths and read with random-access ZipFile. An IOException recycles any bitmap and
     * yields false.
     */
    private fun loadPhotoFromArchive(): Boolean {
        val uri = checkNotNull(sourceUri)
        if (uri.scheme == "content") {
            var zipInput: ZipInputStream? = null
            try {
                val input = InputStreamHelper(context).openStream(uri) ?: return false
                zipInput = ZipInputStream(input)
                while (true) {
                    val e = zipInput!!.nextEntry ?: break
                    if ("photo.jpg" == e.name) {
                        val photoStream =
                            ZipUriStreamSource(context, uri, "photo.jpg")
                        // The temp name prefix is the URI's hash in hex, so runs for the same
                        // archive share a prefix; createTempFile still adds a unique part.
                        val fileName = Integer.toHexString(uri.hashCode())
                        // decodeThumbnail opens its source three times (bounds, pixels, EXIF), so
                        // the entry is copied to a file that can be reopened cheaply instead of
                        // rescanning the zip stream each time.
                        val photoFile = writeTempFile(photoStream, fileName)
                        val fileStream = FileStreamSource(photoFile)
                        bitmap = decodeThumbnail(fileStream, width, height)
                        // The copy is only needed for decoding and is removed right after.
                        photoFile.delete()
                    }
                    if (bitmap != null) {
                        return true
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                recycleBitmap()
                return false
            } finally {
                StreamUtils.closeQuietly(zipInput)
            }
        } else {
            var archive: ZipFile? = null
            val filePath = uri.toString().replace("file://", "")
            try {
                archive = ZipFile(filePath)
                val entries = archive!!.entries()
                while (entries.hasMoreElements()) {
                    val e = entries.nextElement()
                    if ("photo.jpg" == e.name) {
                        bitmap = decodeZipEntryThumbnail(archive, e, width, height)
                    }
                    if (bitmap != null) {
                        return true
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                recycleBitmap()
                return false
            } finally {
                StreamUtils.closeQuietly(archive)
            }
        }
        return true
    }


    /**
     * Frees the native pixels of the shared bitmap and clears the field, so a second call does
     * nothing.
     */
    private fun recycleBitmap() {
        if (bitmap != null) {
            bitmap!!.recycle()
            bitmap = null
        }
    }


    /**
     * Copies the stream's contents into a new file in the app cache dir and returns it;
     * deleteOnExit is a fallback if the caller does not delete it. A null stream fails
     * checkNotNull.
     */
    @Throws(IOException::class)
    private fun writeTempFile(stream: ZipUriStreamSource, fileName: String): File {
        val temp = File.createTempFile(fileName, "_photo.tmp", context.cacheDir)
        // createTempFile has already created an empty file; it is deleted here and recreated by
        // FileOutputStream below.
        if (temp.exists()) {
            if (!temp.delete()) throw IOException("Failed to delete temp file " + temp.absolutePath)
        }
        val output = FileOutputStream(temp)
        try {
            val input = checkNotNull(stream.openStream())
            try {
                FileUtils.copy(input, output)
            } finally {
                input.close()
            }
        } finally {
            output.close()
        }
        temp.deleteOnExit()
        return temp
    }

    /**
     * Returns the thumbnail file, or null when no photo could be decoded or the JPEG could not be
     * written. The width, height and URI are stored first because loadPhotoFromArchive reads them
     * from the fields.
     */
    fun createArchiveThumbnail(uri: Uri, landscapeInfo: LandscapeInfo, width: Int, height: Int, thumbnailPath: String): File? {
        this.width = width
        this.height = height
        this.sourceUri = uri
        val thumbFile = File(thumbnailPath)
        // A path with no parent directory fails checkNotNull; the directory is created so
        // FileOutputStream can open the file.
        val dir = checkNotNull(thumbFile.parentFile)
        dir.mkdirs()
        // An existing thumbnail is reused as is, even if it was made for another size.
        if (thumbFile.exists()) {
            return thumbFile
        }

        // The boolean result is not checked; whether bitmap was set decides success.
        loadPhotoFromArchive()
        var photo: Bitmap = bitmap ?: return null
        val view = landscapeInfo.manifest.defaultView
        val rotation = view.rotation
        // The manifest's default view rotation is applied on top of the EXIF rotation done in
        // decodeThumbnail. createBitmap with a rotate matrix makes a new bitmap, so the old one is
        // recycled right away; at 90 degrees a 200x100 bitmap becomes 100x200.
        if (rotation != 0) {
            var m = Matrix()
            m.setRotate(rotation.toFloat())
            val b = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, false)
            photo.recycle()
            photo = b
        }
        try {
            val stream = FileOutputStream(thumbFile)
            photo.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            Logger.e(TAG, "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
            thumbFile.delete()
            recycleBitmap()
            return null
        }

        recycleBitmap()
        return thumbFile
    }

    /**
     * Same flow as createArchiveThumbnail, but it decodes straight from the photo URI and does not
     * use the bitmap field; an IOException from decodeThumbnail propagates to the caller.
     */
    fun createPhotoThumbnail(photoUri: Uri, landscapeInfo: LandscapeInfo, width: Int, height: Int, thumbnailPath: String): File? {
        this.width = width
        this.height = height
        val thumbFile = File(thumbnailPath)
        val dir = checkNotNull(thumbFile.parentFile)
        dir.mkdirs()
        if (thumbFile.exists()) {
            return thumbFile
        }
        val input = UriStreamSource(context, photoUri)
        var thumbnail = decodeThumbnail(input, width, height)
        if (thumbnail == null) {
            return null
        }

        val view = landscapeInfo.manifest.defaultView
        val rotation = view.rotation
        if (rotation != 0) {
            var m = Matrix()
            m.setRotate(rotation.toFloat())
            val b = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), m, false)
            thumbnail.recycle()
            thumbnail = b
        }
        try {
            Logger.d("AuthorLandscape", "creating thumbnail " + thumbFile.absolutePath + " ...");
            val stream = FileOutputStream(thumbFile)
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            Logger.e(TAG, "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
            thumbFile.delete()
            return null
        }

        recycleBitmap()
        return thumbFile
    }

    /**
     * Decodes in three passes over freshly opened streams: bounds only to learn the photo size,
     * then pixels with a power-of-two inSampleSize, then the EXIF orientation. The pixels are
     * center-cropped and scaled to the target size with ThumbnailUtils.extractThumbnail and
     * finally rotated by the EXIF angle. Returns null when the decoder yields no bitmap; decoder
     * out-of-memory and EXIF read failures are rethrown as IOException.
     */
    fun decodeThumbnail(streamProvider: StreamSource, width: Int, height: Int): Bitmap? {
        var stream: InputStream? = checkNotNull(streamProvider.openStream())
        val o = BitmapFactory.Options()
        o.inJustDecodeBounds = true
        if (!stream!!.markSupported()) {
            stream = BufferedInputStream(stream)
        }
        stream!!.mark(1024 * 1024)
        BitmapFactory.decodeStream(stream, null, o)
        StreamUtils.closeQuietly(stream)
        val screenSize = ScreenSize.getSize(SystemContext.getInitializer().appContext)
        val screenMax = screenSize[0]
        val screenMin = screenSize[1]
        val outWidth = o.outWidth
        val outHeight = o.outHeight
        val photoMax = Math.max(outWidth, outHeight)
        // Power of two sample size scaling the photo down to about the screen size
        val factor = photoMax.toFloat() / Math.min(screenMax, screenMin).toFloat()
        // Example: a 4000x3000 photo on a 1080x1920 screen gives factor 4000/1080 = 3.7, floored
        // to 3 and rounded up to sample size 4, so the decoded bitmap is about 1000x750.
        val sampleSize = calculateSampleSize(Math.round(Math.floor(factor.toDouble())).toInt())


        val option = BitmapFactory.Options()
        option.inSampleSize = sampleSize
        var thumb: Bitmap? = null
        try {
            stream = streamProvider.openStream()
            thumb = BitmapFactory.decodeStream(stream, null, option)
            StreamUtils.closeQuietly(stream)
        } catch (e: OutOfMemoryError) {
            thumb?.recycle()
            throw IOException("Unable decode image")
        }

        if (thumb == null) {
            return null
        }
        val rotation: Int
        stream = streamProvider.openStream()
        try {
            rotation = ExifHelper.readOrientation(stream!!)
        } catch (e: RuntimeException) {
            StreamUtils.closeQuietly(stream)
            ErrorReporter.logException(e)
            throw IOException("Error getting exif attributes", e)
        }

        val widthExtr: Int
        val heightExtr: Int
        // For 90 or 270 degrees the crop size is swapped so that after the final rotation the
        // thumbnail is width x height; e.g. a 300x200 request with rotation 90 crops to 200x300
        // and rotates to 300x200.
        if (rotation / 90 % 2 == 0) {
            widthExtr = width
            heightExtr = height
        } else {
            widthExtr = height
            heightExtr = width
        }
        val thumb2 = ThumbnailUtils.extractThumbnail(thumb, widthExtr, heightExtr)
        // If extractThumbnail handed back the source itself, recycling it here leaves thumb2
        // recycled, which the check below reports and turns into null.
        thumb.recycle()
        DeviceUtils.requireTrue(!thumb2.isRecycled, "thumb is recycled!")
        if (thumb2.isRecycled) {
            ErrorReporter.warning("thumb is recycled!")
            return null
        }
        StreamUtils.closeQuietly(stream)
        return GlScreenshot.rotateBitmap(thumb2, rotation)
    }

    companion object {
        private const val TAG = "LandscapeThumbnailHelper"

        @Throws(IOException::class)
        fun decodeZipEntryThumbnail(zipFile: ZipFile, zipEntry: ZipEntry, width: Int, height: Int): Bitmap? {
            var stream = zipFile.getInputStream(zipEntry)
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            // A 1 MiB read limit lets the bounds pass be rewound without reopening the entry when
            // the header fits inside it.
            stream.mark(1024 * 1024)
            BitmapFactory.decodeStream(stream, null, o)

            val screenSize = ScreenSize.getSize(SystemContext.getInitializer().appContext)
            val screenMax = screenSize[0]
            val screenMin = screenSize[1]
            val outWidth = o.outWidth
            val outHeight = o.outHeight
            val photoMax = Math.max(outWidth, outHeight)
            val factor = photoMax.toFloat() / Math.min(screenMax, screenMin).toFloat()
            val sampleSize = calculateSampleSize(Math.round(Math.floor(factor.toDouble())).toInt())

            val option = BitmapFactory.Options()
            option.inSampleSize = sampleSize

            stream = resetOrReopenStream(stream, zipFile, zipEntry)
            var thumb: Bitmap? = null
            try {
                thumb = BitmapFactory.decodeStream(stream, null, option)
            } catch (e: OutOfMemoryError) {
                throw IOException("Unable decode image")
            }

            if (thumb == null) {
                return null
            }
            stream = resetOrReopenStream(stream, zipFile, zipEntry)
            val rotation = ExifHelper.readOrientation(stream)
            val widthExtr: Int
            val heightExtr: Int
            if (rotation / 90 % 2 == 0) {
                widthExtr = width
                heightExtr = height
            } else {
                widthExtr = height
                heightExtr = width
            }
            val thumb2 = ThumbnailUtils.extractThumbnail(thumb, widthExtr, heightExtr)
            thumb.recycle()

            DeviceUtils.requireTrue(!thumb2.isRecycled, "thumb is recycled!")
            if (thumb2.isRecycled) {
                ErrorReporter.warning("thumb is recycled!")
                return null
            }
            StreamUtils.closeQuietly(resetOrReopenStream(stream, zipFile, zipEntry))
            return GlScreenshot.rotateBitmap(thumb2, rotation)
        }

        @Throws(IOException::class)
        private fun resetOrReopenStream(stream: InputStream, file: ZipFile, zipEntry: ZipEntry): InputStream {
            var stream2: InputStream
            try {
                stream.reset()
                stream2 = stream
            } catch (e: IOException) {
                StreamUtils.closeQuietly(stream)
                stream2 = file.getInputStream(zipEntry)
            }

            return stream2
        }

        /**
         * Rounds a downscale factor up to the next power of two for inSampleSize; zero or negative
         * gives 1. Examples: 1 gives 1, 3 gives 4, 5 gives 8.
         */
        fun calculateSampleSize(i: Int): Int {
            if (i <= 0) return 1

            val x = Math.pow(2.0,
                    Math.ceil(Math.log(i.toDouble()) / Math.log(2.0))
            )
            return x.toInt()
        }
    }
}
