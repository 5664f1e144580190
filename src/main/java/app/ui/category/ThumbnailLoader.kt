/*
 * Fetches a landscape thumbnail through Picasso as a bitmap. The image is transformed by
 * CropTransform with the given size on the left side, then center-cropped and resized to a square
 * of dimensions.element pixels. The result may be null.
 */
package app.ui.category

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import dialogs.getBitmap
import imaging.CropTransform
import app.organizer.LandscapeViewItem
import kotlin.jvm.internal.Ref

internal class ThumbnailLoader (private val landscape: LandscapeViewItem, private val size: Int, private val dimensions: Ref.IntRef) {
    fun load() : Bitmap? {
        val creator: RequestCreator =
            Picasso.get().load(landscape.thumbnailUrl)
            .transform(
                CropTransform(size, 0, CropTransform.Side.LEFT)
            )
            .centerCrop()
            .resize(dimensions.element, dimensions.element)
        return creator.getBitmap()
    }
}
