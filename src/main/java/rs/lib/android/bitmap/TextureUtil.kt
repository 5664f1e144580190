package rs.lib.android.bitmap

import android.graphics.Bitmap
import kotlin.math.floor
import rs.core.analyticsAssert
import rs.core.print

object TextureUtil {

    external fun convert_argb_to_rgba(bytes: ByteArray, keyColor: Int)


    @JvmStatic
    fun convertToRgba(bitmap: Bitmap, name: String, keyColor: Int): BitmapTexture {
        val pixelBytes = argbPixelsToBytes(bitmap)
        val start = System.currentTimeMillis()
        convert_argb_to_rgba(pixelBytes, keyColor)
        // Milliseconds to seconds, e.g. 750 ms gives 0.75.
        val elapsed = (System.currentTimeMillis() - start).toFloat() / 1000

        // Only conversions slower than half a second are logged and reported.
        if (elapsed > 0.5) {
            print("convertARGB_8888toRGBA_8888(), width=${bitmap.width}, height=${bitmap.height}, ${elapsed}s")
            // The reported value is whole seconds, e.g. 1.7 s reports as 1.0.
            analyticsAssert("argb-rgba pause", "" + floor(elapsed.toDouble()))
        }

        return BitmapTexture(pixelBytes, bitmap.width, bitmap.height, BitmapTexture.PixelFormat.RGBA)
    }

    /**
     * Extracts pixels from Android's Bitmap object and converts them into an array of bytes.
     * Android packs each pixel as an ARGB int.
     *
     * @param bitmap The android's bitmap object
     * @return The byte array of RGBA pixels.
     */
    fun argbPixelsToBytes(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        // width * height as Int; very large bitmaps could overflow before the byte array is sized.
        val count = width * height
        val pixels = IntArray(count)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val bytes = ByteArray(count * 4)

        // Each pixel becomes four bytes in R, G, B, A order, e.g. 0x80FF2010 gives FF 20 10 80.
        for (i in 0 until count) {
            val offset = i * 4
            val color = pixels[i]
            bytes[offset] = (color shr 16 and 0xff).toByte()
            bytes[offset + 1] = (color shr 8 and 0xff).toByte()
            bytes[offset + 2] = (color and 0xff).toByte()
            bytes[offset + 3] = (color shr 24 and 0xff).toByte()
        }

        return bytes
    }

    private var grayscaleChannels = 1
    private var rgbaChannels = 2
}
