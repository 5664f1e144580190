package textfit

import android.graphics.Paint
import android.util.TypedValue
import app.system.SystemContext

/**
 * The largest text size in dip, from maxSizeDip down, at which a text fits a width in dp.
 */
class TextSizeFitter {
    @JvmField
    var text: String? = null

    @JvmField
    var widthDp = 0

    @JvmField
    var maxSizeDip = 40

    private var textSize = 0

    fun fit() {
        val metrics = SystemContext.getInstance().getAppContext().resources.displayMetrics
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val widthPx = widthDp * metrics.density
        var size = maxSizeDip
        val s = text ?: ""
        while (size > 1) {
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.toFloat(), metrics)
            if (paint.measureText(s) <= widthPx) break
            size--
        }
        textSize = size
    }

    fun getTextSize(): Int = textSize
}
