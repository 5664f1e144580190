package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

object ViewUtils {

    /**
     * Shows the view, or takes it out of the layout (GONE).
     */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setDisplayed(view: View, visible: Boolean) = setVisible(view, visible)

    /**
     * Shows the view, or hides it while it keeps its place (INVISIBLE).
     */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** Enables or disables the view. */
    @JvmStatic
    fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
    }

    /** Lets the view take focus, or keeps it from taking any. */
    @JvmStatic
    fun setFocusable(view: View, focusable: Boolean) {
        view.isFocusable = focusable
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    @JvmStatic
    fun getLayoutInflater(parent: ViewGroup): LayoutInflater = LayoutInflater.from(parent.context)

    @JvmStatic
    fun inflater(parent: ViewGroup): LayoutInflater = getLayoutInflater(parent)

    @JvmStatic
    fun inflaterFor(parent: ViewGroup): LayoutInflater = getLayoutInflater(parent)

    /**
     * Runs the action once, after the view's next layout pass.
     */
    @JvmStatic
    fun onNextLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }

    @JvmStatic
    fun postOnLayout(view: View, action: () -> Unit) = onNextLayout(view, action)
}
