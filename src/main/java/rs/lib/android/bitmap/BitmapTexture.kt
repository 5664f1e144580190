/*
 * CachedBitmap that can be built directly from raw pixel bytes, or filled by load from encoded
 * file data. HEIF data is decoded through Android's BitmapFactory into four-channel bytes via
 * TextureUtil, while other formats go to the base loader. Out-of-memory during loading is turned
 * into an RsError with id "outOfMemory".
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import bitmap.CachedBitmap
import rs.core.RsError
import rs.core.severe

class BitmapTexture(bytes: ByteArray?, width: Int, height: Int, pixelFormat: BitmapTexture.PixelFormat) : CachedBitmap() {

    constructor(): this(null, 0, 0, BitmapTexture.PixelFormat.RGBA)

    init {
        setData(bytes)
        setWidth(width)
        setHeight(height)
        // For example, a 100x100 GRAYSCALE texture holds 10000 bytes, while RGBA at the same size
        // holds 40000.
        setBytesPerPixel(if (pixelFormat === BitmapTexture.PixelFormat.GRAYSCALE) 1 else 4)
    }

    @Throws(RsError::class)
    override fun load(fileData: ByteArray, loadFlags: Int) {
        try {
            // HEIF data is decoded with BitmapFactory, other formats go to the base loader
            if (CachedBitmap.isHeif(fileData)) {
                try {
                    val bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                    // An undecodable HEIF leaves the current data, width and height unchanged
                    // and raises an error.
                    if (bmp == null) throw RsError("error", "BitmapFactory.decodeByteArray() returned null on HEIF file data")
                    setData(TextureUtil.argbPixelsToBytes(bmp))
                    // Runs the native conversion in place on the stored buffer with the same call
                    // TextureUtil.convertToRgba makes.
                    TextureUtil.convert_argb_to_rgba(getData(), 0x00FFFFFF)
                    setWidth(bmp.width)
                    setHeight(bmp.height)
                    setChannels(4)
                    setBytesPerPixel(4)
                    // The pixels are already copied into the byte array, so the Android bitmap's
                    // memory can be released.
                    bmp.recycle()
                } catch (e: IllegalArgumentException) {
                    severe("BitmapFactory.decodeByteArray() failed on HIEF file data")
                    throw RsError("error", "BitmapFactory.decodeByteArray() failed on HEIF file data")
                }
            }
            else super.load(fileData, loadFlags)
        }
        catch (e: OutOfMemoryError) { throw RsError("outOfMemory", "Out of memory in RsBitmap.load()") }
    }

    enum class PixelFormat {
        GRAYSCALE, RGBA
    }
}
