/*
 * Picasso target that hands each loaded bitmap, possibly null, to the given loader's cache; failed
 * and starting loads do nothing here.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BitmapTarget(private val loader: BitmapThumbnailLoader) : Target {
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        loader.cache.setBitmap(bitmap)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
