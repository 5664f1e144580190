/*
 * Decodes encoded image bytes into a CachedBitmap by loading them into a new BitmapTexture with
 * the given pixel format.
 */
package rs.lib.mp.pixi

import rs.core.RsError
import rs.lib.android.bitmap.BitmapTexture
import bitmap.CachedBitmap

object BitmapLoader {
    @Throws(RsError::class)
    fun decodeBitmap(fileData: ByteArray, pixelFormat: Int = 1): CachedBitmap {
        val result = BitmapTexture()
        result.load(fileData, pixelFormat)
        return result
    }
}
