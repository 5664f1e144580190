package imaging

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * A Picasso transformation that cuts a [width] by [height] rectangle out of the picture, at the
 * given [side]; a [height] of 0 keeps the picture's own height. A picture smaller than the
 * rectangle is returned as it is.
 */
class CropTransform(private val width: Int, private val height: Int, private val side: Side) : Transformation {

    enum class Side { LEFT, CENTER, RIGHT }

    override fun transform(source: Bitmap): Bitmap {
        val w = if (width <= 0) source.width else minOf(width, source.width)
        val h = if (height <= 0) source.height else minOf(height, source.height)
        if (w == source.width && h == source.height) {
            return source
        }
        val left = when (side) {
            Side.LEFT -> 0
            Side.CENTER -> (source.width - w) / 2
            Side.RIGHT -> source.width - w
        }
        val top = (source.height - h) / 2
        val result = Bitmap.createBitmap(source, left, top, w, h)
        if (result != source) {
            source.recycle()
        }
        return result
    }

    override fun key(): String = "crop($width,$height,$side)"
}
