/*
 * Keeps a list of listeners per event type and delivers each posted event to them synchronously,
 * either at once or after a delay through the thread host's clock. Sticky events are stored as
 * they are delivered and handed to later subscribers. consume marks stored events of a type as
 * consumed and drops them, so they are neither replayed nor delivered later.
 */
package app.events

import app.village.ScriptBase2
import runtime.Clock

// Dispatches typed events to listeners; sticky events are replayed to new subscribers
class EventBus {
    /**
     * Keyed by event type; unsubscribe removes empty lists, so a missing key means the type has no
     * listeners.
     */
    private val listeners = mutableMapOf<String, ArrayList<Listener<Event>>>()
    private val stickyEvents = ArrayList<Event>()
    private val pendingEvents = ArrayList<Event>() // for events with delay

    open class Event(
        val type: String,
        val sender: ScriptBase2?,
        val priority: Int = 0,
        val sticky: Boolean = false,
        var consumed: Boolean = false,
        val bubbles: Boolean = false,
    )

    fun interface Listener<in T> {
        fun onEvent(event: T)
    }

    /**
     * A positive delay stores the event as pending and schedules a plain post of it later. If
     * consume ran in between, the event is marked consumed when that post fires, so nobody gets
     * it. Either way it leaves the pending list. A zero or negative delay delivers at once.
     */
    fun post(event: Event, delayMs: Int = 0) {
        if (delayMs > 0) {
            pendingEvents.add(event)
            checkNotNull(Clock.threadHost()).enqueueDelayed({ post(event) }, delayMs.toLong())
            return
        }
        if (!event.consumed) {
            if (event.sticky) {
                stickyEvents.add(event)
            }
            // Iterates over a copy, so a listener may subscribe or unsubscribe while it handles
            // the event without breaking the loop.
            listeners[event.type]?.toList()?.forEach { listener ->
                if (listener != event.sender) { // skip publisher
                    listener.onEvent(event)
                }
            }
        }
        pendingEvents.remove(event)
    }

    fun subscribe(type: String, listener: Listener<Event>) {
        val list = listeners.getOrPut(type) { ArrayList() }
        // Subscribing the same listener twice to one type throws IllegalStateException.
        check(!list.contains(listener))
        list.add(listener)
        notifyStickyListeners(type, listener)
    }

    private fun notifyStickyListeners(type: String, listener: Listener<Event>) {
        stickyEvents.forEach { event ->
            if (event.type == type && !event.consumed && event.sender != listener) {
                listener.onEvent(event)
            }
        }
    }

    fun unsubscribeFromAll(listener: Listener<Event>) {
        listeners.values.forEach { it.remove(listener) }
        listeners.entries.removeAll { it.value.isEmpty() }
    }

    fun unsubscribe(type: String, listener: Listener<Event>) {
        listeners[type]?.remove(listener)
        listeners.entries.removeAll { it.value.isEmpty() }
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun hasEvent(type: String): Boolean {
        if (stickyEvents.any { it.type == type && !it.consumed }) return true
        if (pendingEvents.any { it.type == type && !it.consumed }) return true
        return false
    }


    fun consume(type: String) {
        pendingEvents.forEach { if (it.type == type && !it.consumed) it.consumed = true }
        stickyEvents.forEach { if (it.type == type && !it.consumed) it.consumed = true }
        pendingEvents.removeAll { it.type == type }
        stickyEvents.removeAll { it.type == type }
    }

    fun clearSticky() {
        stickyEvents.clear()
    }

    fun removeSticky(type: String) {
        stickyEvents.removeAll { it.type == type }
    }
}
