package transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners of a landscape thumbnail: radius in pixels, margin kept clear around the
 * picture, and which corners the mode rounds.
 */
class ThumbnailTransformation(private val radius: Int, private val margin: Int, private val mode: Mode) : Transformation {
    enum class Mode {
        ALL
    }

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle()
        return output
    }

    override fun key(): String = "ThumbnailTransformation(radius=$radius, margin=$margin, mode=$mode)"
}
