/*
 * Renders whole strings into bitmap glyphs with textures, memoized by exact string so each
 * distinct word is drawn once per cache. On a miss, getGlyph calls createGlyph, which measures the
 * ink bounds, sizes a bitmap to them, fills it with the manager's paint, draws the text on the
 * manager's shared canvas, then requests a texture.
 */
package app.text2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import app.text.Glyph

class GlyphCache(font: AndroidFont) {

    private val font: AndroidFont
    private val cache = hashMapOf<String, Glyph>()
    private val canvas: Canvas
    private val bounds = Rect()
    private val textPaint: TextPaint = font.fontManager.textPaint
    private val paint: Paint


    init {
        this.font = font
        canvas = font.fontManager.canvas
        paint = font.fontManager.paint;
    }


    private fun createGlyph(text: String): Glyph {
        val sprite: AndroidGlyph
        val length = text.length
        textPaint.getTextBounds(text, 0, length, bounds)
        // The advance is the pen advance, not the width of the ink bounds.
        val advance = textPaint.measureText(text, 0, length)

        val charX = bounds.left
        val charY = bounds.top
        val bitmapW = bounds.width()
        val bitmapH = bounds.height()
        // Empty or whitespace-only text has empty ink bounds and throws here.
        if (bitmapW <= 0 || bitmapH <= 0) {
            throw RuntimeException("bitmapW=${bitmapW}, bitmapH=$bitmapH, myText=$text bitmap width and hight must be > 0")
        }
        val bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        sprite = AndroidGlyph(bitmap)

        sprite.advance = advance.toFloat()
        sprite.left = charX.toFloat()
        val offsetX = sprite.left;
        sprite.top = charY.toFloat()
        val offsetY = sprite.top

        canvas.setBitmap(sprite.bitmap)
        canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), paint)
        // Shifting by the bounds puts the ink's corner at pixel 0,0: with left 1 and top -10 the
        // baseline is drawn at x=-1, y=10.
        canvas.drawText(text, 0, length, -offsetX, -offsetY, textPaint)
        sprite.texture = font.fontManager.createTexture(sprite)
        return sprite
    }

    fun getGlyph(text: String): Glyph {
        var sprite = cache[text]
        if (sprite == null) {
            sprite = createGlyph(text)
            cache[text] = sprite
        }
        return sprite
    }
}
