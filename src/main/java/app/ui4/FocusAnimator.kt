package app.ui4

import android.view.View

/**
 * Scales a TV view up while it has focus and back down when it loses it, and fades it to
 * unfocusedAlpha while unfocused. Without pivotCenter the view grows from its left edge.
 */
class FocusAnimator(private val view: View, private val focusedScale: Float, private val durationMs: Int) {
    @JvmField
    var pivotCenter = false

    @JvmField
    var unfocusedAlpha = 1f

    /** With immediate the state is applied at once instead of animated. */
    fun setFocused(focused: Boolean, immediate: Boolean) {
        if (pivotCenter) {
            view.pivotX = view.width / 2f
        } else {
            view.pivotX = 0f
        }
        view.pivotY = view.height / 2f
        val scale = if (focused) focusedScale else 1f
        val alpha = if (focused) 1f else unfocusedAlpha
        view.animate().cancel()
        if (immediate) {
            view.scaleX = scale
            view.scaleY = scale
            view.alpha = alpha
            return
        }
        view.animate().scaleX(scale).scaleY(scale).alpha(alpha).setDuration(durationMs.toLong()).start()
    }
}
