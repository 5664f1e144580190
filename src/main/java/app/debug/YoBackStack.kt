/*
 * A last-in-first-out stack of BackStackItem entries held in a LinkedList, with the tail as the
 * top. push, pop and clear assert the calling thread through ThreadGuard, but removeBottom does
 * not. Only pop emits a BackStackChangeEvent on changes, carrying the new top or null. push, clear
 * and removeBottom change the list without emitting. Items compare by type string, and
 * LocationSelectItem also compares by location id, which push uses to skip a duplicate of the
 * current top.
 */
package app.debug

import app.thread.ThreadGuard
import java.util.LinkedList
import rs.core.event.Event
import rs.core.event.FunctionSignal

class YoBackStack {
    private val items = LinkedList<BackStackItem>()

    /**
     * Triggered when stack is changed
     */
    @JvmField
    var changes = FunctionSignal()
    fun clear() {
        ThreadGuard.assertThread()
        rs.core.print("YoBackStack", "clear")
        items.clear()
    }

    /**
     * Get last item or null
     */
    fun peek(): BackStackItem? {

        return if (items.isEmpty()) null else items[items.size - 1]
    }

    /**
     * Get first item or null
     */
    fun peekBottom(): BackStackItem? {
        return if (items.isEmpty()) null else items[0]
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * Pop last item
     */
    fun pop(): Boolean {
        ThreadGuard.assertThread()
        rs.core.print("YoBackStack", "popItem: count=" + items.size)
        // Popping an empty stack returns false and emits nothing.
        if (items.isEmpty()) {
            return false
        }
        items.removeAt(items.size - 1)
        // The new top after removal, or null when the stack has just become empty.
        val top: BackStackItem? = if (items.isEmpty()) null else items.get(items.size - 1)
        val event: Event = BackStackChangeEvent(top)
        changes.emit(event)
        return true
    }

    fun push(item: BackStackItem) {
        ThreadGuard.assertThread()
        val size = items.size
        rs.core.print("YoBackStack", "putItem: $item")
        // An item equal to the current top is ignored, so pushing the same location twice leaves
        // one entry. Equal items deeper in the stack are still allowed.
        if (!items.isEmpty()) {
            val top = items[items.size - 1]
            if (top == item) {
                return
            }
        }
        items.add(item)
        rs.core.print("YoBackStack", "putItem: items before " + size + ", " + items.size)
    }

    fun removeBottom() {
        rs.core.print("YoBackStack", "removeBottomItem")
        // On an empty stack, LinkedList.removeAt(0) throws IndexOutOfBoundsException.
        items.removeAt(0)
    }

    /**
     * Base equality compares only the type string, so two different subclasses sharing a type are
     * equal here.
     */
    abstract class BackStackItem(private var type: String) {
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val item = other as BackStackItem
            return item.type == type
        }

        override fun toString(): String {
            return type.toString()
        }
    }

    /**
     * Each constructed event requests its type from Event.newType.
     */
    class BackStackChangeEvent(@JvmField var item: BackStackItem?) : Event(Event.Companion.newType())

    /**
     * Has type "location" and is equal to another item only when the location ids also match.
     */
    class LocationSelectItem(locationId: String?) : BackStackItem("location") {
        @JvmField
        var locationId: String?
        override fun equals(other: Any?): Boolean {
            if (!super.equals(other)) return false
            if (other !is LocationSelectItem) {
                return false
            }
            val item = other
            return locationId == item.locationId
        }

        override fun toString(): String {
            return super.toString() + String.format(", location=%s", locationId)
        }

        init {
            // A null id is rejected with IllegalStateException before the field is set.
            checkNotNull(locationId) { "locationId can't be null" }
            this.locationId = locationId
        }
    }

    companion object {
    }
}
