/*
 * Turns an image stream into JPEG bytes whose longer side is at most maxSize. It first reads every
 * byte and decodes only the bounds to choose the path. Oversized sources take a subsampled decode
 * followed by an exact rescale; others are decoded at full size. The bitmap is then rotated by the
 * EXIF orientation and compressed. The output is left in jpegData.
 */
package app.valdero

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.media.input.StreamSource
import runtime.Clock
import graphics.ExifHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import photo.PhotoLoader
import app.system.SystemContext
import rs.core.print
import rs.core.severe
import rs.core.task.ScopedTask

class PreparePhotoTask(private val imageStreamProvider: StreamSource, private val maxSize: Int): ScopedTask(Clock.taskScope()) {

    private val context = SystemContext.get().appContext

    /**
     * Null after the run means the stream could not be opened, decoding failed, or compression
     * failed.
     */
    var jpegData: ByteArray? = null
        private set

    override fun doRun() {
        // An exception from openStream is logged and ends the run with jpegData null. A null
        // stream fails checkNotNull.
        val inputStream = checkNotNull(try {
            imageStreamProvider.openStream()
        } catch (e: Exception) {
            severe(e)
            return
        })
        val bytes = inputStream.readBytes()
        inputStream.close()
        val streamDecodeOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. On a decode error those sizes are -1, which sends the bytes to fullLoad.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, streamDecodeOptions)
        print("AuthorLandscape.PreparePhotoForInferenceTask", "run: source=${streamDecodeOptions.outWidth}x${streamDecodeOptions.outHeight}, maxSize=$maxSize")

        val sourceSize = max(streamDecodeOptions.outHeight, streamDecodeOptions.outWidth)
        var factor = if (sourceSize > maxSize) {
            // Example: a 4000x3000 source with maxSize 1000 gives factor 4.0. A source exactly at
            // maxSize gives 1 and is fully loaded.
            sourceSize.toFloat() / maxSize
        } else {
            1f
        }
        var result = if (factor > 1) {
            simpleLoad(bytes, factor)
        } else {
            fullLoad(bytes)
        }

        if (result == null) return

        // read photo rotation
        val rotationStream = ByteArrayInputStream(bytes)
        val rotation = ExifHelper.readOrientation(rotationStream)
        rotationStream.close()
        print("AuthorLandscape.PreparePhotoForInferenceTask", "run: rotation=${rotation}")
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            // The rotated copy replaces the original, which is recycled at once to release its
            // pixels.
            val rotatedResult = Bitmap.createBitmap(result, 0, 0, result.width, result.height, matrix, false)
            result.recycle()
            result = rotatedResult
        }

        // compress photo to JPEG bytes
        val outStream = ByteArrayOutputStream()
        // JPEG quality is 70. The bitmap is recycled whether or not compression succeeds.
        if (result.compress(Bitmap.CompressFormat.JPEG, 70, outStream)) {
            print("AuthorLandscape.PreparePhotoForInferenceTask", "run: result ${result.width}x${result.height}")
            jpegData = outStream.toByteArray()
        }
        result.recycle()
    }

    private fun simpleLoad(data: ByteArray, factor: Float): Bitmap {
        val streamDecodeOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            // The factor is floored before being turned into a sample size, so subsampling never
            // shrinks the image further than the factor asks.
            inSampleSize = PhotoLoader.sampleSize(floor(factor).roundToInt(), false)
        }
        val sample = BitmapFactory.decodeByteArray(data, 0, data.size, streamDecodeOptions)
        var result = sample
        if (result.width > maxSize || result.height > maxSize) {
            // The longer side is scaled to exactly maxSize. Example: a 2000x1500 sample with
            // maxSize 1000 gives f = 0.5 and a result of 1000x750.
            val f = maxSize.toFloat() / result.width.coerceAtLeast(result.height)
            val sample = result
            result = Bitmap.createScaledBitmap(sample, (sample.width * f).roundToInt(), (sample.height * f).roundToInt(), false)
            sample.recycle()
        }
        return result
    }

    private fun fullLoad(data: ByteArray): Bitmap? {
        return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options())
    }
}
