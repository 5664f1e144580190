/*
 * Listener that casts each event to Event and then ignores it.
 */
package app.weather5

import rs.core.event.Event
import rs.core.event.ObjectEventListener

class EmptyListener : ObjectEventListener<Any> {
    override fun onEvent(eventObject: Any) {
        handleEvent(eventObject as Event)
    }

    fun handleEvent(e: Event) {
    }

}
