/*
 * Event carrying an hour of day as a float and a state text, printable for logs.
 */
package app.time

import rs.core.event.Event

class FireEvent(val realHour: Float, val state: String) : Event("LocalTimeMonitorEvent") {
    override fun toString(): String {
        return "realHour: $realHour, state=$state"
    }

    companion object {
    }
}
