package clocklayout

import android.content.Context
import android.graphics.Paint

/**
 * Measures the width in px of a text at textSize px, as a widget's text view draws it.
 */
class TextMeasurer(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var textSize = 0

    fun measure(text: String?): Int {
        if (text == null) return 0
        paint.textSize = textSize.toFloat()
        return Math.ceil(paint.measureText(text).toDouble()).toInt()
    }
}
