/*
 * A label plus enabled, visible and selected flags, defaulting to null/false.
 */
package locationmenu

class MenuSettings(val label: String? = null, val enabled: Boolean = false, private val visible: Boolean = false, var selected: Boolean = false) {
}
