package app.button

import rs.core.event.FunctionSignal

/**
 * The stage line below which the HUD lies over the part of the landscape that conflicts with it
 * (-1 when the landscape has none). A button or panel whose bottom edge reaches past the line
 * shows its contrasting skin; each change of the line is announced on [changeEvent].
 */
class ButtonDataSource {
    @get:JvmName("indexValue")
    var index = -1
        private set

    val changeEvent = FunctionSignal()

    val signal: FunctionSignal
        get() = changeEvent

    val onChange: FunctionSignal
        get() = changeEvent

    fun getIndex(): Int = index

    fun getVisibleBottom(): Int = index

    fun setLevel(value: Int) {
        if (index == value) {
            return
        }
        index = value
        changeEvent.emit(this)
    }
}
