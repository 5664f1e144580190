package yo.ui.settings.core

import rs.core.event.ObservableValue

/** A row with a slider from 0 to 100 under its key; [volume] holds its position. */
class SliderItem(id: String) : DisplayContainer(id, null) {
    val volume = ObservableValue(0)

    init {
        volume.addListener { _: Any? -> fireChange() }
    }

    val key: String
        get() = id

    fun getProgress(): ObservableValue<Int> = volume
}
