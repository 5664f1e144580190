/*
 * Keeps listeners per event type, null included, and calls those of the event's type when
 * dispatchEvent runs, after setting the event's target to this dispatcher. The same listener can
 * be added twice and is then called twice; each removal drops one entry.
 */
package rs.core.event

abstract class EventDispatcher {
    private val listenersByType = HashMap<String?, MutableList<ObjectEventListener<Event>>>()

    fun addEventListener(type: String?, eventListener: ObjectEventListener<Event>) {
        var listeners = listenersByType[type]
        if (listeners == null) {
            listeners = ArrayList()
            listenersByType[type] = listeners
        }

        listeners.add(eventListener)
    }


    fun dispatchEvent(event: Event): Boolean {
        val listeners = listenersByType[event.type]

        event.target = this

        if (listeners != null) {
            // A copy is walked, so a listener that removes itself does not make the next one
            // be skipped.
            for (listener in listeners.toList()) {
                listener.onEvent(event)
            }
        }

        // The result is true whether or not any listener ran.
        return true
    }

    fun hasEventListeners(type: String?): Boolean {
        val listeners = listenersByType[type]
        return listeners != null && !listeners.isEmpty()
    }

    fun removeEventListener(type: String?, eventListener: ObjectEventListener<Event>) {
        val listeners = listenersByType[type]
        listeners?.remove(eventListener)
    }
}
