package yo.ui.settings.core

import rs.core.event.ObservableValue

/** A row with an on/off switch; [state] holds its position. */
class ItemStream(id: String, title: String?) : DisplayContainer(id, title) {
    val state = ObservableValue(false)

    init {
        state.addListener { _: Any? -> fireChange() }
    }

    fun getChecked(): ObservableValue<Boolean> = state
}
