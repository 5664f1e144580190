/*
 * Shows a weather-type icon with a text label, inflated from a layout into this FrameLayout. Focus
 * marks the selector child as selected. setHighLighted marks it activated and turns the text bold
 * white and tints the icon white. Removing the highlight restores the text color captured at
 * construction. setText and setIconResId also keep their values in fields, and the text and
 * iconResId getters return those fields.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ui.ViewUtils
import app.ui3.LayoutIds
import app.ui3.ViewIds

class WeatherTypeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    private var textValue: CharSequence = ""
    private var textColor = 0
    private var iconRes = 0

    init {
        inflate(context, LayoutIds.weather_type_view, this)
        // Focus only toggles the selector's selected state. The highlight is driven separately by
        // setHighLighted.
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus: Boolean -> getSelector().isSelected = hasFocus }
        // Text color to restore when the highlight is removed
        textColor = textView().currentTextColor
        // The label is made non-focusable, which leaves the view itself to receive focus.
        ViewUtils.setFocusable(textView(), false)
    }

    private fun iconView(): ImageView {
        return findViewById(ViewIds.icon)
    }

    @SuppressLint("WrongViewCast")
    private fun textView(): TextView {
        return findViewById(ViewIds.text)
    }

    private fun applyHighlight(isHighLighted: Boolean) {
        if (isHighLighted) {
            // -0x1 is 0xFFFFFFFF, opaque white, used for both the text color and the icon tint.
            textView().setTextColor(-0x1)
            textView().setTypeface(Typeface.DEFAULT_BOLD)
            iconView().setColorFilter(-0x1)
        } else {
            textView().setTextColor(textColor)
            textView().setTypeface(Typeface.DEFAULT)
            iconView().setColorFilter(0)
        }
    }

    fun setText(value: CharSequence) {
        textView().setText(value)
        // The getter returns this stored value rather than reading it back from the TextView.
        textValue = value
    }

    val text: CharSequence
        get() = textValue

    fun setIconResId(resId: Int) {
        iconView().setImageResource(resId)
        iconRes = resId
    }

    val iconResId: Int
        get() = iconRes

    @SuppressLint("WrongViewCast")
    private fun getSelector(): View {
        return findViewById(ViewIds.selector)
    }

    fun setHighLighted(isHighLighted: Boolean) {
        getSelector().isActivated = isHighLighted
        applyHighlight(isHighLighted)
    }
}
