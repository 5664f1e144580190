/*
 * Label and optional click action for a dialog button.
 */
package rs.lib.mp.ui

class ButtonSpec(val text: String, val action: (() -> Unit)? = null) {
    /**
     * Always true; it cannot be set per instance.
     */
    val dismissOnClick = true
}
