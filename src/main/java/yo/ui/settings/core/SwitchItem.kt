package yo.ui.settings.core

/** A row that opens another page or runs an action when tapped; it shows its summary as its value. */
open class SwitchItem(id: String, title: String?) : DisplayContainer(id, title) {
    val value: String?
        get() = summary

    val clickable: Boolean
        get() = enabled()
}
