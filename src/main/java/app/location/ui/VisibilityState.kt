/*
 * Mutable state for the current-location toggle row; create() returns a hidden, unchecked
 * instance, and toString omits the label.
 */
package app.location.ui

class VisibilityState {
    var visible: Boolean = false

    var checked: Boolean = false

    var label: String = "?"

    companion object {
        fun create(): VisibilityState {
            val state = VisibilityState()
            state.visible = false
            return state
        }
    }

    override fun toString(): String {
        return "visible=" + visible + ", checked=" + checked
    }
}
