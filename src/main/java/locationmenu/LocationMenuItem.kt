/*
 * Menu entry: id picks the slot (0–3), name becomes its title.
 */
package locationmenu

class LocationMenuItem(val id: Int, val name: String) {
}
