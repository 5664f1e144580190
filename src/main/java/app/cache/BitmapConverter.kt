package app.cache

import android.graphics.Bitmap
import bitmap.CachedBitmap

object BitmapConverter {
    /**
     * A new Android bitmap with the cached pixels; null when they were released.
     */
    @JvmStatic
    fun toBitmap(bitmap: CachedBitmap): Bitmap? {
        if (bitmap.data == null) return null
        return bitmap.toBitmap()
    }
}
