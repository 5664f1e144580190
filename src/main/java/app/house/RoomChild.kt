package app.house

import color.ColorTransforms

/**
 * Colors arrive through updateColors; until then the transforms are plain (the room's light may
 * switch, and its children apply their colors, before the room hands them theirs).
 */
abstract class RoomChild(val room: Room) {
    private var active = false
    protected var visible = false
    val house: House
        get() = room.house

    protected var colorTransform: FloatArray = ColorTransforms.create()
    protected var airColorTransform: FloatArray = ColorTransforms.create()

    open fun onEnter() {}

    open fun onExit() {}

    open fun deactivate() {
        active = true
    }

    protected abstract fun applyColors()

    protected open fun onVisibleChanged(z: Boolean) {}

    val isActive: Boolean
        get() = active

    /**
     * onVisibleChanged fires only on an actual change.
     */
    fun setVisible4(value: Boolean) {
        if (visible == value) {
            return
        }
        visible = value
        onVisibleChanged(value)
    }



    fun updateColors(ct: FloatArray, airCt: FloatArray) {
        colorTransform = ct
        airColorTransform = airCt
        applyColors()
    }
}
