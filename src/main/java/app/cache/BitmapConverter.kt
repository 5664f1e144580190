package app.cache

import android.graphics.Bitmap
import bitmap.CachedBitmap
import rs.lib.mp.pixi.MpTexture

object BitmapConverter {
    /**
     * A new Android bitmap with the cached pixels; null when they were released.
     */
    @JvmStatic
    fun toBitmap(bitmap: CachedBitmap): Bitmap? {
        if (bitmap.data == null) return null
        return bitmap.toBitmap()
    }

    /**
     * Hands the decoded pixels to the texture at once, before the load task finishes, so that
     * the texture holds them when the GL texture is made.
     */
    @JvmStatic
    fun convert(bitmap: CachedBitmap, texture: MpTexture) {
        if (bitmap.data == null) return
        texture.setBitmap(bitmap)
    }
}
