/*
 * Stacks a label above a SeekBar and keeps the label's text and horizontal place in step with the
 * thumb. The seek bar's own listener refreshes the label on every progress change, then forwards
 * the event to the one external listener. Label text comes from the values list, indexed by
 * progress. The label is recomputed when progress, values or layout change, since its position
 * needs measured widths.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import support.ClockLayoutBuilder

/**
 * The radar time line's seek bar with the label of the chosen point above its thumb.
 */
class SeekBarWithLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    val label = TextView(context)
    val seekBar = SeekBar(context)
    private var values: List<ClockLayoutBuilder> = emptyList()
    private var externalListener: SeekBar.OnSeekBarChangeListener? = null
    /**
     * Set only while setUserProgress runs, so the forwarded onProgressChanged reports a
     * programmatic move as fromUser.
     */
    private var byUser = false

    val progress: Int
        get() = seekBar.progress

    /**
     * Width of the ruler inside the seek bar, between its paddings.
     */
    val axisWidth: Int
        get() = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight

    init {
        orientation = VERTICAL
        label.gravity = Gravity.CENTER_HORIZONTAL
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateLabel()
                externalListener?.onProgressChanged(seekBar, progress, fromUser || byUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                externalListener?.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                externalListener?.onStopTrackingTouch(seekBar)
            }
        })
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) {
        externalListener = listener
    }

    fun setMax(max: Int) {
        seekBar.max = max
    }

    fun setProgress(progress: Int) {
        seekBar.progress = progress
        updateLabel()
    }

    /**
     * Moves the thumb as the user's drag does: the listener hears it as a change from the user.
     */
    fun setUserProgress(progress: Int) {
        // The finally resets the flag even if setting progress throws, so later programmatic moves
        // are not reported as the user's.
        byUser = true
        try {
            seekBar.progress = progress
        } finally {
            byUser = false
        }
    }

    fun setValues(values: List<ClockLayoutBuilder>) {
        this.values = values
        updateLabel()
    }

    /**
     * The progress a touch at the screen x points to along the ruler.
     */
    fun progressAt(rawX: Float): Int {
        val l = IntArray(2)
        seekBar.getLocationOnScreen(l)
        val w = axisWidth
        if (w <= 0) {
            return seekBar.progress
        }
        // For example, the seek bar at screen x 100 with paddingLeft 20, ruler width 260 and a
        // touch at 250 gives (250-100-20)/260 = 0.5; with max 10 that rounds to 5. Touches past
        // either end clamp to 0 or max.
        val fraction = ((rawX - l[0] - seekBar.paddingLeft) / w).coerceIn(0f, 1f)
        return Math.round(fraction * seekBar.max)
    }

    fun isTouchOnLabel(ev: MotionEvent): Boolean {
        if (label.visibility != VISIBLE || label.width == 0) {
            return false
        }
        val l = IntArray(2)
        label.getLocationOnScreen(l)
        return ev.rawX >= l[0] && ev.rawX <= l[0] + label.width && ev.rawY >= l[1] && ev.rawY <= l[1] + label.height
    }

    private fun updateLabel() {
        val p = seekBar.progress
        // With empty values or progress beyond the list, the label is cleared rather than indexed
        // out of range.
        if (p < 0 || p >= values.size) {
            label.text = ""
            return
        }
        val value = values[p]
        label.text = value.label
        val w = axisWidth
        if (w > 0) {
            // Centres the label over the value's own fraction of the ruler. The result is clamped
            // to this view's width, then made relative to the label's laid-out left, because
            // translationX offsets from that position.
            val x = seekBar.left + seekBar.paddingLeft + value.progressFraction * w - label.width / 2f
            label.translationX = x.coerceIn(0f, (width - label.width).toFloat().coerceAtLeast(0f)) - label.left
        }
    }

    /**
     * Widths and the seek bar's left are only known after layout, so the label is placed again
     * here.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateLabel()
    }
}
