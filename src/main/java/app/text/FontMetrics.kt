package app.text

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface

/**
 * Metrics of one font style; glyphs are drawn on first use with the manager's shared paint and
 * kept per character.
 */
open class FontMetrics(val fontManager: FontManager, val style: FontStyle) {
    private val glyphs = HashMap<Char, Glyph>()

    private val bounds = Rect()

    private val typeface: Typeface = Typeface.create(style.fontName, Typeface.NORMAL)

    /** In Android's sign, as FontMetrics.ascent: negative, the baseline lies its size below a line's top. */
    val ascent: Float

    val lineHeight: Float

    init {
        applyStyle()
        val metrics = fontManager.textPaint.fontMetrics
        ascent = metrics.ascent
        lineHeight = metrics.descent - metrics.ascent + metrics.leading
    }

    fun ascent(): Float = ascent

    fun lineHeight(): Float = lineHeight

    private fun applyStyle() {
        val textPaint = fontManager.textPaint
        textPaint.typeface = typeface
        textPaint.textSize = style.fontSize.toFloat()
    }

    fun glyph(ch: Char): Glyph = getGlyph(ch)

    fun getGlyph(ch: Char): Glyph {
        var glyph = glyphs[ch]
        if (glyph == null) {
            glyph = createGlyph(ch)
            glyphs[ch] = glyph
        }
        return glyph
    }

    private fun createGlyph(ch: Char): Glyph {
        applyStyle()
        val textPaint = fontManager.textPaint
        val text = ch.toString()
        textPaint.getTextBounds(text, 0, 1, bounds)
        // Blank characters have empty ink bounds; they get a 1x1 clear bitmap and keep their advance.
        val width = maxOf(1, bounds.width())
        val height = maxOf(1, bounds.height())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val glyph = Glyph(bitmap)
        glyph.advance = textPaint.measureText(text)
        glyph.left = bounds.left.toFloat()
        glyph.top = bounds.top.toFloat()
        val canvas = fontManager.canvas
        canvas.setBitmap(bitmap)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fontManager.paint)
        canvas.drawText(text, 0, 1, -glyph.left, -glyph.top, textPaint)
        canvas.setBitmap(null)
        glyph.texture = fontManager.createTexture(glyph)
        return glyph
    }
}
