package measure

import android.content.Context
import android.graphics.Paint
import app.util.DimenUtils2

/**
 * Measures the width in px of a widget row before it is built: gaps (dp), icons and texts (px
 * sizes) added one after another; an item added with inRow false starts a new line, and the
 * widest line is the result.
 */
class RemoteTextMeasurer(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lineWidth = 0f
    private var maxWidth = 0f

    fun reset() {
        lineWidth = 0f
        maxWidth = 0f
    }

    private fun append(width: Float, inRow: Boolean) {
        if (!inRow) {
            lineWidth = 0f
        }
        lineWidth += width
        if (lineWidth > maxWidth) maxWidth = lineWidth
    }

    fun addSpace(widthDp: Int, heightDp: Int, inRow: Boolean) {
        append(DimenUtils2.dpToPx(context, widthDp).toFloat(), inRow)
    }

    fun addIcon(sizePx: Int, paddingPx: Int, inRow: Boolean) {
        append((sizePx + 2 * paddingPx).toFloat(), inRow)
    }

    fun addText(textSizePx: Int, text: String?, inRow: Boolean) {
        paint.textSize = textSizePx.toFloat()
        append(if (text == null) 0f else paint.measureText(text), inRow)
    }

    fun measure(): Int = Math.ceil(maxWidth.toDouble()).toInt()
}
