/*
 * Loads a landscape's cover photo as a Bitmap, sends it to listeners through coverBitmap, and
 * tracks progress in loading. loadPhoto picks a route from the id. Remote landscapes are first
 * downloaded to a local file and then decoded with Picasso, and native ones are fetched by Picasso
 * from a cover URI sized to the screen. User landscapes are read as photo.jpg from a directory or
 * zip, downsampled for the screen and turned by EXIF and manifest rotation. Decoding runs on
 * Dispatchers.IO inside a main-dispatcher scope, and dispose cancels that scope, so coroutine
 * loads started later never emit.
 */
package app.actions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.Matrix
import android.net.Uri
import app.bitmap.GlScreenshot
import dialogs.getBitmap
import app.image.LandscapeThumbnailHelper
import app.media.input.FileStreamSource
import app.media.input.InputStreamHelper
import app.media.input.StreamSource
import app.media.input.UriStreamSource
import app.media.input.ZipUriStreamSource
import app.organizer.LandscapeViewItem
import app.storage2.DocumentFinder
import app.system.SystemContext
import app.util.StreamUtils
import com.squareup.picasso.Picasso
import coroutine.CoroutineErrorHandler
import app.files.ContentFile
import graphics.ExifHelper
import display.ScreenSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.event.ObservableValue
import rs.core.event.FunctionSignal
import rs.core.event.ListenerFactory
import rs.core.file.FileDownloadTask
import rs.core.print
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

class LandscapeCoverImageLoader {
    /**
     * Taken once from the app-wide SystemContext. It is used for display metrics and for opening
     * content URIs.
     */
    private val context: Context = SystemContext.initializer.getInstance().getContext()
    /**
     * Every load's coroutine is launched here, so emits happen on the main thread. Decoding
     * switches to IO inside each coroutine.
     */
    private val scope = CoroutineScope(CoroutineErrorHandler + Dispatchers.Main)
    /**
     * Holds the one pending remote download. It is set after start and cleared when the task
     * finishes or on dispose.
     */
    private var downloadTask: FileDownloadTask? = null
    val loading: ObservableValue<Boolean> = ObservableValue(false)

    /**
     * Emits the loaded bitmap (null if error).
     */
    val coverBitmap = FunctionSignal()

    /**
     * The task's finish signal is cleared before cancel, so cancelling cannot reach
     * onDownloadFinished and nothing is emitted after disposal.
     */
    fun dispose() {
        coverBitmap.clear()
        downloadTask?.let { task ->
            task.onFinishSignal.clear()
            task.cancel()
            downloadTask = null
        }
        scope.cancel()
        loading.clear()
    }

    /**
     * Remote is tested before native, so an id matching both takes the download route. An id that
     * is neither and has no info emits null at once and resets loading.
     */
    fun loadPhoto(item: LandscapeViewItem) {
        print("LandscapeCoverImageLoader", "loadPhoto: ${item.landscapeId}")
        loading.set(true)

        when {
            LandscapeInfo.isRemote(item.landscapeId) -> downloadRemoteCover(item)
            LandscapeInfo.isNative(item.landscapeId) -> loadNativeCover(item)
            else -> {
                if (item.info != null) {
                    loadUserLandscapeCover(item)
                } else {
                    loading.set(false)
                    coverBitmap.emit(null)
                }
            }
        }
    }

    private fun downloadRemoteCover(item: LandscapeViewItem) {
        // Throws IllegalStateException if an earlier remote download is still pending, so a second
        // remote loadPhoto must wait until the first finishes.
        check(downloadTask == null)
        val task = LandscapeServer.createFileDownloadTask(item.landscapeId, "photo.jpg")
        // The lambda captures this task so onDownloadFinished can read its success flag and local
        // path.
        task.onFinishSignal.add(ListenerFactory.fromLambda { event: TaskEvent -> onDownloadFinished(task, event) })
        task.start()
        downloadTask = task
    }

    private fun onDownloadFinished(task: FileDownloadTask, event: TaskEvent) {
        // Loading is reset here on both outcomes, and loadFromUrl, used on success, does not
        // change it again.
        loading.set(false)
        downloadTask = null
        if (!task.isSuccess) {
            coverBitmap.emit(null)
            return
        }
        // A successful task must have a local path; a missing one throws.
        val url = checkNotNull(task.localUrl)
        loadFromUrl(url)
    }

    private fun loadNativeCover(item: LandscapeViewItem) {
        // Metrics are read on the calling thread before the coroutine starts.
        val metrics = context.resources.displayMetrics
        scope.launch {
            val uri = CoverUriFactory.getCoverDownloadUri(item)
            val bitmap = withContext(Dispatchers.IO) {
                val request = Picasso.get().load(Uri.parse(uri))
                // Resizes along the longer screen side and passes 0 for the other, so Picasso
                // keeps the aspect ratio. For example, a 1080x2340 portrait screen gives resize(0,
                // 2340).
                val request2 = if (metrics.heightPixels > metrics.widthPixels) {
                    request.resize(0, metrics.heightPixels)
                } else {
                    request.resize(metrics.widthPixels, 0)
                }
                request2.getBitmap()
            }
            loading.set(false)
            coverBitmap.emit(bitmap)
        }
    }

    private fun loadUserLandscapeCover(item: LandscapeViewItem) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                loadFromAuthorLandscape(item)
            }
            loading.set(false)
            coverBitmap.emit(bitmap)
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun loadFromAuthorLandscape(item: LandscapeViewItem): Bitmap? {
        print("LandscapeCoverImageLoader", "loadFromAuthorLandscape")
        val landscapeId = item.landscapeId
        var bitmap = loadBitmapFromUri(landscapeId)
        if (bitmap == null) {
            return null
        }
        // Rotation comes from the manifest's default view and is 0 when any link in that chain is
        // null.
        val rotation = item.info?.manifest?.defaultView?.rotation ?: 0
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val oldBitmap = bitmap
            // The rotated copy is made before the original is recycled, because createBitmap reads
            // from it. Turning a 4000x3000 image by 90 degrees yields 3000x4000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldBitmap.width, oldBitmap.height, matrix, false)
            oldBitmap.recycle()
        }
        return bitmap
    }

    private fun loadFromUrl(url: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val request = Picasso.get().load(url)
                request.getBitmap()
            }
            coverBitmap.emit(bitmap)
        }
    }

    private fun loadBitmapFromUri(url: String): Bitmap? {
        var bitmap: Bitmap?
        if (url.startsWith("content://")) {
            val uri = Uri.parse(url)
            val file = ContentFile.fromUri(context, uri)
            val fileUri = Uri.parse(url)
            // For a directory document, photo.jpg is looked up among its children and decoded from
            // its own URI.
            if (file != null && file.isDirectory) {
                val docFile = DocumentFinder.findFileByUrl(url) ?: return null
                val photoFile = DocumentFinder.findFileInDir(docFile, "photo.jpg") ?: return null
                val streamSource = UriStreamSource(context, photoFile.uri)
                bitmap = decodeBitmap(streamSource)
                return bitmap
            }
            // Otherwise the URI is read as a zip, returning null if it cannot be opened. The
            // photo.jpg entry is decoded through ZipUriStreamSource, and finally closes the opened
            // stream even when decoding throws.
            val inputStream = InputStreamHelper.openInputStreamOrNull(context, fileUri) ?: return null
            val zipStream = ZipInputStream(inputStream)
            val streamSource2 = ZipUriStreamSource(context, fileUri, "photo.jpg")
            try {
                bitmap = decodeBitmap(streamSource2)
            } finally {
                zipStream.close()
            }
            return bitmap
        } else {
            // Removes the scheme so java.io.File gets a plain path.
            val localUrl = url.replace("file://", "")
            if (!File(localUrl).exists()) {
                return null
            }
            // Any path not ending in .yla is read as a directory containing photo.jpg.
            if (!url.endsWith(".yla")) {
                val dirPath = url.replace("file://", "")
                val file = File("$dirPath/photo.jpg")
                bitmap = decodeBitmap(FileStreamSource(file))
                return bitmap
            }
            // A .yla path is opened as a zip. A missing photo.jpg entry returns null, and finally
            // closes the zip on every route, including that early return.
            val zip = ZipFile(localUrl)
            try {
                val entry = zip.getEntry("photo.jpg") ?: return null
                bitmap = decodeZipEntry(zip, entry)
            } finally {
                zip.close()
            }
            return bitmap
        }
    }

    // Rewinds the stream, or reopens the zip entry if the stream cannot be reset.
    private fun resetOrReopenStream(
        stream: InputStream,
        file: ZipFile,
        entry: ZipEntry
    ): InputStream {
        var stream = stream
        try {
            stream.reset()
        } catch (e: IOException) {
            // reset throws IOException once more bytes were read than the mark allowed. The stale
            // stream is then closed and the entry is read again from its start.
            StreamUtils.closeQuietly(stream)
            stream = file.getInputStream(entry)
        }
        return stream
    }

    /**
     * Reads one entry stream three times: first for bounds only, then for a downsampled decode,
     * then for EXIF orientation. It rewinds between reads with resetOrReopenStream.
     */
    fun decodeZipEntry(zip: ZipFile, entry: ZipEntry): Bitmap? {
        var options: Options
        var sampleSize = zip.getInputStream(entry)

        options = Options()
        options.inJustDecodeBounds = true
        // Adds buffering when mark is unsupported. The mark keeps up to 0x100000 bytes (1 MiB)
        // available for rewinding.
        if (!sampleSize.markSupported()) sampleSize = BufferedInputStream(sampleSize)
        sampleSize.mark(0x100000)
        BitmapFactory.decodeStream(sampleSize as InputStream, null as android.graphics.Rect?, options as Options)
        val screenSize: IntArray = ScreenSize.getSize(SystemContext.initializer.getInstance().getContext())
        val screenWidth: Int = screenSize.get(0)
        val screenHeight: Int = screenSize.get(1)
        val imageWidth: Int = options.outWidth
        val imageHeight: Int = options.outHeight
        options = Options()
        // Divides the image's longer side by the screen's shorter side and floors the result. For
        // example, a 4000x3000 entry on a 1080x1920 screen gives floor(3.70) = 3, which
        // calculateSampleSize turns into inSampleSize.
        val resizeFactor = Math.floor(java.lang.Math.max(imageWidth, imageHeight).toDouble() / java.lang.Math.min(screenWidth, screenHeight).toDouble()).roundToInt()
        options.inSampleSize = LandscapeThumbnailHelper.calculateSampleSize(resizeFactor)
        val stream_res = this.resetOrReopenStream(sampleSize as InputStream, zip, entry)
        var image: Bitmap? = null
        try {
            image = BitmapFactory.decodeStream(stream_res as InputStream, null as android.graphics.Rect?, options as Options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (image == null) {
            StreamUtils.closeQuietly(stream_res)
            return null
        }
        // Rewinds again so EXIF is read from the entry's start. This stream is closed before the
        // bitmap is rotated.
        val stream_ori = this.resetOrReopenStream(stream_res, zip, entry)
        val orientation = ExifHelper.readOrientation(stream_ori)
        StreamUtils.closeQuietly(stream_ori)
        val bitmap = GlScreenshot.rotateBitmap(image, orientation)
        return bitmap
    }

    fun decodeBitmap(stream_source: StreamSource): Bitmap? {
        // checkNotNull throws IllegalStateException when the source cannot open a stream.
        var stream = stream_source.openStream()
        checkNotNull(stream)
        // Reads the whole content into memory, and use closes the stream. All three passes then
        // share these bytes and need no reset.
        val sampleSize = stream.use { it.readBytes() }
        val options = Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(sampleSize as ByteArray, 0, sampleSize.size, options as Options)
        val screenSize: IntArray = ScreenSize.getSize(SystemContext.initializer.getInstance().getContext())
        val screenWidth: Int = screenSize.get(0)
        val screenHeight: Int = screenSize.get(1)
        val imageWidth: Int = options.outWidth
        val imageHeight: Int = options.outHeight
        val options2 = Options()
        // Uses the same rule as decodeZipEntry. For example, a 3000x2000 photo on a 1080x2400
        // screen gives floor(2.78) = 2.
        val resizeFactor = floor(
            Math.max(imageWidth, imageHeight) /
                min(screenWidth, screenHeight).toDouble()
        ).roundToInt()
        options2.inSampleSize = LandscapeThumbnailHelper.calculateSampleSize(resizeFactor)

        var bitmap: Bitmap?
        try {
            bitmap = BitmapFactory.decodeByteArray(sampleSize, 0, sampleSize.size, options2)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) {
            return null
        }

        // Orientation is read from a fresh stream over the same bytes, and the bitmap is then
        // rotated to match.
        stream = ByteArrayInputStream(sampleSize as ByteArray?)
        val orientation: Int = ExifHelper.readOrientation(stream)
        bitmap = GlScreenshot.rotateBitmap(bitmap, orientation)
        return bitmap
    }

    companion object CoverUriFactory {
        /**
         * Builds the cover download URI of a native landscape from its short id.
         */
        fun getCoverDownloadUri(item: LandscapeViewItem): String {
            // Maps the landscape id to its short id, from which the server URI is built.
            val uri = NativeLandscapeIds.findShortId(item.landscapeId)
            return LandscapeServer.createNativeLandscapeCoverDownloadUri(uri)
        }
    }
}
