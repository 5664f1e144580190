package clocklayout

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect

/**
 * The text size and vertical paddings a widget text view gets so that its glyphs fit.
 */
class TextLayoutResult(
    @JvmField val textSizePx: Int,
    @JvmField val paddingTop: Int,
    @JvmField val paddingBottom: Int,
)

/**
 * Fits a text into a widget cell: the size starts at maxSizePx and shrinks until the text is no
 * wider than maxWidthPx (0 leaves the width free); the paddings take the font's empty space above
 * and below the glyphs off the given padding, so the glyphs sit that padding from the edges.
 */
class TextLayouter(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()

    fun layout(maxWidthPx: Int, maxSizePx: Int, text: String?, paddingPx: Int): TextLayoutResult {
        val s = text ?: ""
        var size = maxSizePx
        paint.textSize = size.toFloat()
        if (maxWidthPx > 0 && s.isNotEmpty()) {
            while (size > 1 && paint.measureText(s) > maxWidthPx) {
                size--
                paint.textSize = size.toFloat()
            }
        }
        val metrics = paint.fontMetricsInt
        paint.getTextBounds(s, 0, s.length, bounds)
        if (s.isEmpty()) {
            return TextLayoutResult(size, paddingPx, paddingPx)
        }
        val topGap = bounds.top - metrics.top
        val bottomGap = metrics.bottom - bounds.bottom
        return TextLayoutResult(size, paddingPx - topGap, paddingPx - bottomGap)
    }
}
