package app.ui4

import android.view.View

/**
 * Grows a view to focusedScale at full alpha when it gains focus (or selection), and back to its
 * own size at unfocusedAlpha when it loses it, over durationMs; immediate sets the end state at
 * once. With pivotCenter the view scales about its vertical middle.
 */
class FocusAnimator(private val view: View, private val focusedScale: Float, private val durationMs: Int) {

    @JvmField
    var pivotCenter = false

    @JvmField
    var unfocusedAlpha = 1f

    fun setFocused(focused: Boolean, immediate: Boolean) {
        val scale = if (focused) focusedScale else 1f
        val alpha = if (focused) 1f else unfocusedAlpha
        if (pivotCenter) {
            view.pivotY = view.height / 2f
        }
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
