/*
 * Draws one square GradientDrawable at the relative start of the text, so it moves to the right in
 * right-to-left layouts; setBoxColor fills it and redraws.
 */
package yo.widget.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.TextView

/**
 * A text with a small box of the chosen color at its start.
 */
class ColorBoxTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private val box = GradientDrawable()

    init {
        // The size is 24 dp in pixels. At density 2 the box is 48 px and the gap after it is 24
        // px.
        val size = (24 * resources.displayMetrics.density).toInt()
        box.setSize(size, size)
        // The grey border is one dp wide, but never less than 1 px.
        box.setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), 0xff808080.toInt())
        compoundDrawablePadding = size / 2
        setCompoundDrawablesRelativeWithIntrinsicBounds(box, null, null, null)
    }

    fun setBoxColor(color: Int) {
        box.setColor(color)
        invalidate()
    }
}
