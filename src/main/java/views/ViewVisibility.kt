package views

import android.view.View

/**
 * Shows the view, or hides it so that it takes no room in the layout.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
