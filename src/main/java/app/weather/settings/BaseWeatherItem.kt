/*
 * Base list item for a weather setting that adds an id, an optional subtitle and icon details, and
 * stores the name as the item's text.
 */
package app.weather.settings

abstract class BaseWeatherItem(
    type: WeatherItemType,
    val id: String,
    name: String,
    var subtitle: String?
) : TaggedItem(type) {
    var details: LabeledIcon? = null

    init {
        text = name
    }

    val displayName: String
        get() = (text ?: "").toString()

    override fun toString(): String =
        super.toString() + ", id=$id, type=$type, name=$displayName, w=$details"
}
