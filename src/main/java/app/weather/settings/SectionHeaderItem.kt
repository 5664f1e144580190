/*
 * A header row for a group of items: the title is stored as text, the subtitle starts empty and
 * isExpanded starts false.
 */
package app.weather.settings

class SectionHeaderItem public constructor(title: String, tag: String) : TaggedItem(WeatherItemType.TYPE_HEADER, tag) {
    public var isExpanded: Boolean = false

    public var subtitle: String

    init {
        this.text = title
        this.subtitle = ""
    }
}
