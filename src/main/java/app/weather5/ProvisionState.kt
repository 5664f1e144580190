/*
 * Handles the "notProvided" error code. formatLabel appends "  ?" for it, and isMissing always
 * returns false because loaded stays true.
 */
package app.weather5

import rs.core.event.FunctionSignal

class ProvisionState {
    var isActive: Boolean = true
    private val changeEvent = FunctionSignal()

    fun reset() {
    }

    private var loaded: Boolean = true

    fun formatLabel(label: String, error: String): String {
        return if (error == "notProvided") {
            label + ":  ?"
        } else label
    }

    fun isMissing(error: String): Boolean {
        return "notProvided" == error && !loaded
    }

}
