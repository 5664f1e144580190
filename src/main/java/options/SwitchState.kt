package options

import app.ui.items.ParameterItem

/**
 * A settings row with a switch: its text, whether it is on, and whether the switch may be used
 * (a locked switch takes no taps). available tells whether the current weather service provides
 * the parameter the switch stands for.
 */
open class SwitchState(visible: Boolean) : ParameterItem(visible) {
    private var available = true

    var isLocked: Boolean
        get() = !enabled
        set(value) {
            enabled = !value
        }

    fun setAvailable(value: Boolean) {
        available = value
    }

    fun isAvailable(): Boolean = available
}
