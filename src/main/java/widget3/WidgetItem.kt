/*
 * Describes one pickable widget: its icon, title, provider and configuration activity classes, and
 * preview layout.
 */
package widget3

class WidgetItem(
    var iconRes: Int,
    var title: String,
    var providerClass: Class<*>,
    var activityClass: Class<*>,
    val layoutRes: Int
) {

    override fun toString(): String {
        return super.toString() + ": p=" + providerClass
    }
}
