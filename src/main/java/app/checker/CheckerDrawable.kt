/*
 * A Drawable paints a two-tone checkerboard of square tiles over its bounds. The companion's
 * renderPng draws that pattern into a 256-pixel bitmap, optionally overlays a tinted vector icon,
 * and returns the result as PNG bytes.
 */
package app.checker

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import pelbevik.IconResources
import java.io.ByteArrayOutputStream

class CheckerDrawable(private val tileSize: Int) : Drawable() {

    /**
     * These two colors must stay declared above the paints, because Kotlin runs property
     * initializers in order and the paints copy the values once at construction; a later change to
     * these vars does not reach the paints.
     */
    private var darkColor: Int = 805306368
    private var lightColor: Int = 1879048192

    companion object {
        fun renderPng(activity: Activity, drawIcon: Boolean): ByteArray {
            // With 32-pixel tiles on the 256-pixel bitmap, the board is 8 by 8 tiles.
            val drawable = CheckerDrawable(32)

            val size = 256
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            if (drawIcon) {
                // checkNotNull throws IllegalStateException if the vector resource cannot be
                // inflated, rather than producing a PNG without the icon.
                val icon = checkNotNull(VectorDrawableCompat.create(activity.getResources(), IconResources.overlayIcon, activity.getTheme()))
                DrawableCompat.setTint(icon, 0x70FFFFFF)
                // A 64-pixel inset on every side centers a 128 by 128 icon on the 256-pixel
                // bitmap.
                icon.setBounds(64, 64, canvas.width - 64, canvas.height - 64)
                icon.draw(canvas)
            }

            val baos = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality argument of 70.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos)
            return baos.toByteArray()
        }
    }

    private val lightPaint = Paint().apply {
        color = lightColor
    }
    private val darkPaint = Paint().apply {
        color = darkColor
    }

    override fun draw(canvas: Canvas) {
        // The light paint first fills the whole canvas, so only the dark tiles need to be drawn as
        // rectangles.
        canvas.drawPaint(lightPaint)
        val bounds = getBounds()
        val tileWidth = tileSize
        val tileHeight = tileWidth

        val patternHeight = 2 * tileHeight

        var x = bounds.left
        var patternX = true

        // Every other column is shifted down by one tile to form the checker pattern
        while (x < bounds.right) {
            // With tileSize 32, even columns get dark tiles at y = 0, 64, 128, 192 and odd columns
            // at 32, 96, 160, 224.
            val offset = if (patternX) 0 else tileHeight
            var y = bounds.top
            while (y < bounds.bottom) {
                canvas.drawRect(
                    x.toFloat(),
                    (y + offset).toFloat(),
                    (x + tileWidth).toFloat(),
                    (y + offset + tileHeight).toFloat(),
                    darkPaint
                )
                y += patternHeight
            }

            patternX = !patternX
            x += tileWidth
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    /**
     * This reports TRANSLUCENT because both paints are translucent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
