package yo.ui.settings.core

import rs.core.event.ObservableValue

/** A row with an on/off switch; [state] holds its position. Its title and summary show as a tappable row's. */
class ItemStream(id: String, title: String?) : SwitchItem(id, title) {
    val state = ObservableValue(false)

    init {
        state.addListener { _: Any? -> fireChange() }
    }

    fun getChecked(): ObservableValue<Boolean> = state
}
