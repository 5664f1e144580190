package yo.ui.settings.core

import rs.core.event.ObjectEventListener

/** A titled group of settings items; a change of any of its items is a change of the group. */
class SettingsGroup(id: String, title: String?) : DisplayContainer(id, title) {
    @get:JvmName("items")
    val items: MutableList<DisplayContainer> = ArrayList()

    private val itemListener = ObjectEventListener<Any?> { fireChange() }

    fun getItems(): MutableList<DisplayContainer> = items

    fun addItem(item: DisplayContainer) {
        items.add(item)
        item.getChangeEvent().addListener(itemListener)
    }

    fun dispose() {
        for (item in items) {
            item.getChangeEvent().unsubscribe(itemListener)
        }
    }
}
