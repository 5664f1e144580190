package landscape4

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

/**
 * The landscape's special (easter egg) mode. While it is active the parts it replaces hide;
 * [onChange] fires on each switch.
 */
class SpecialMode {
    val onChange = ChangeSignal()

    private var active = false

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        onChange.dispatch(this)
    }

    /** The change signal, taking listeners under the names the layers add them by. */
    class ChangeSignal : FunctionSignal() {
        fun addEventListener(listener: ObjectEventListener<*>) = add(listener)

        fun removeEventListener(listener: ObjectEventListener<*>) = remove(listener)
    }
}
