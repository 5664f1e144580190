/*
 * Base item that pairs a weather item type with editable display text and a selection flag.
 */
package app.weather.settings

open class TaggedItem(
    val type: WeatherItemType,
    private var tag: String = "",
    text: String? = null,
) {
    var text: CharSequence? = text
    var selected: Boolean = false
}
