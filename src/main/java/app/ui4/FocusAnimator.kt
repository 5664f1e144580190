package app.ui4

import android.view.View

/**
 * Grows a view to focusedScale when it gains focus (or selection), and back to its own size when
 * it loses it, over durationMs; immediate sets the end state at once. With an unfocusedAlpha the
 * view goes to full alpha focused and to unfocusedAlpha unfocused; without one its alpha is the
 * view's own. With pivotCenter the view scales about its vertical middle.
 */
class FocusAnimator(private val view: View, private val focusedScale: Float, private val durationMs: Int) {

    @JvmField
    var pivotCenter = false

    @JvmField
    var unfocusedAlpha: Float? = null

    fun setFocused(focused: Boolean, immediate: Boolean) {
        val scale = if (focused) focusedScale else 1f
        val alpha = unfocusedAlpha?.let { if (focused) 1f else it }
        if (pivotCenter) {
            view.pivotY = view.height / 2f
        }
        if (immediate) {
            view.animate().cancel()
            view.scaleX = scale
            view.scaleY = scale
            alpha?.let { view.alpha = it }
            return
        }
        val animator = view.animate().scaleX(scale).scaleY(scale).setDuration(durationMs.toLong())
        alpha?.let { animator.alpha(it) }
        animator.start()
    }
}
