package yo.ui.settings.core

import rs.core.event.ObservableValue

/** A row that picks one of its entries (key to label, in order); [selected] holds the key (empty before one is chosen). */
class SettingsListItem(id: String, title: String?) : DisplayContainer(id, title) {
    val valueLabels: MutableMap<String, String> = LinkedHashMap()

    @get:JvmName("selected")
    val selected = ObservableValue("")

    init {
        selected.addListener { _: Any? -> fireChange() }
    }

    fun getEntries(): MutableMap<String, String> = valueLabels

    fun getSelected(): ObservableValue<String> = selected
}
