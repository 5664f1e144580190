/*
 * Base for objects owned by a room; the house is reached through the room. Subclasses implement
 * applyColors, which runs after both transforms are stored. onVisibleChanged fires only when the
 * visibility really changes, starting from hidden.
 */
package app.house

/**
 * Colors arrive through updateColors; before that the transforms are null (no tint).
 */
abstract class RoomChild(val room: Room) {
    private var active = false
    protected var visible = false
    val house: House
        get() = room.house

    protected var colorTransform: FloatArray? = null
    protected var airColorTransform: FloatArray? = null

    open fun onEnter() {}

    open fun onExit() {}

    open fun deactivate() {
        active = true
    }

    protected abstract fun applyColors()

    protected open fun onVisibleChanged(z: Boolean) {}

    val isActive: Boolean
        get() = active

    fun setVisible4(value: Boolean) {
        if (visible == value) {
            return
        }
        visible = value
        onVisibleChanged(value)
    }



    fun updateColors(ct: FloatArray, airCt: FloatArray) {
        // Both fields are set before applyColors, so subclasses can read either one.
        colorTransform = ct
        airColorTransform = airCt
        applyColors()
    }
}
