/*
 * Pins down dispatch order and changes made during dispatch. Listeners run in the order they were
 * added, and each gets the emitted argument. A listener removed or cleared during an emit is not
 * called later in that emit, while one added during an emit waits for the next. A once-listener
 * runs a single time, and connected functions and actions run until disconnected. ObservableValue
 * emits only when its value changes. EventDispatcher sets itself as the event's target and calls
 * only the listeners of the event's type.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalDispatchTest {

    @Test
    fun listenersAreCalledInOrderWithTheArgument() {
        val signal = FunctionSignal()
        val calls = ArrayList<String>()
        signal.addListener(ObjectEventListener<Any?> { calls.add("a:$it") })
        signal.addListener(ObjectEventListener<Any?> { calls.add("b:$it") })
        signal.emit(1)
        assertEquals(listOf("a:1", "b:1"), calls)
    }

    @Test
    fun listenerRemovedDuringDispatchIsSkippedAndGone() {
        val signal = FunctionSignal()
        val calls = ArrayList<String>()
        val second = ObjectEventListener<Any?> { calls.add("second") }
        signal.addListener(ObjectEventListener<Any?> {
            calls.add("first")
            // second is removed before its turn, so it is skipped even in this first emit, and
            // both emits record only first.
            signal.removeListener(second)
        })
        signal.addListener(second)
        signal.emit(null)
        signal.emit(null)
        assertEquals(listOf("first", "first"), calls)
    }

    @Test
    fun listenerClearingTheSignalDuringDispatch() {
        val signal = FunctionSignal()
        val calls = ArrayList<String>()
        signal.addListener(ObjectEventListener<Any?> {
            calls.add("first")
            // Clearing drops second before it is reached and leaves nothing for the second emit.
            signal.clear()
        })
        signal.addListener(ObjectEventListener<Any?> { calls.add("second") })
        signal.emit(null)
        signal.emit(null)
        assertEquals(listOf("first"), calls)
    }

    @Test
    fun listenerAddedDuringDispatchWaitsForTheNextDispatch() {
        val signal = FunctionSignal()
        val calls = ArrayList<String>()
        val late = ObjectEventListener<Any?> { calls.add("late") }
        signal.addListener(ObjectEventListener<Any?> {
            calls.add("first")
            // The guard keeps late from being added again on the second emit. late is not called
            // in the emit that added it, but it runs after first in the next one.
            if (!signal.containsListener(late)) signal.addListener(late)
        })
        signal.emit(null)
        assertEquals(listOf("first"), calls)
        signal.emit(null)
        assertEquals(listOf("first", "first", "late"), calls)
    }

    @Test
    fun onceListenerIsCalledOnce() {
        val signal = FunctionSignal()
        var n = 0
        signal.addOnce(ObjectEventListener<Any?> { n++ })
        signal.emit(null)
        signal.emit(null)
        assertEquals(1, n)
    }

    @Test
    fun functionWithNoParameterIsCalledAndDisconnected() {
        val signal = FunctionSignal()
        var n = 0
        // f takes no parameter, yet it still runs when emit passes an argument.
        val f = { n++ }
        signal.connect(f)
        signal.emit("value")
        signal.disconnect(f)
        signal.emit("value")
        assertEquals(1, n)
    }

    @Test
    fun actionSignalCallsActionsAndDisconnects() {
        val signal = ActionSignal()
        var n = 0
        val action = { n++; Unit }
        signal.connectAction(action)
        signal.emit()
        signal.disconnectAction(action)
        signal.emit()
        assertEquals(1, n)
    }

    @Test
    fun observableValueEmitsOnlyOnChange() {
        val value = ObservableValue("a")
        val seen = ArrayList<Any?>()
        value.addListener(ObjectEventListener<Any?> { seen.add(it) })
        // Setting the equal value a emits nothing, while b set through setValue and c set through
        // the property each emit the new value.
        value.setValue("a")
        value.setValue("b")
        value.value = "c"
        assertEquals(listOf<Any?>("b", "c"), seen)
        assertEquals("c", value.getValue())
    }

    @Test
    fun eventDispatcherSetsTargetAndCallsListenersOfTheType() {
        val dispatcher = object : EventDispatcher() {}
        val targets = ArrayList<Any?>()
        val listener = ObjectEventListener<Event> { targets.add(it.target) }
        dispatcher.addEventListener(Event.CHANGE, listener)
        dispatcher.dispatchEvent(Event(Event.CHANGE))
        // A RESIZE event reaches no CHANGE listener, and after the removal the third dispatch
        // reaches none, so only one target, the dispatcher, is recorded.
        dispatcher.dispatchEvent(Event(Event.RESIZE))
        dispatcher.removeEventListener(Event.CHANGE, listener)
        dispatcher.dispatchEvent(Event(Event.CHANGE))
        assertEquals(listOf<Any?>(dispatcher), targets)
    }

    @Test
    fun eventListenerRemovingItselfDoesNotSkipTheNext() {
        val dispatcher = object : EventDispatcher() {}
        val calls = ArrayList<String>()
        lateinit var first: ObjectEventListener<Event>
        first = ObjectEventListener {
            calls.add("first")
            // Removing itself while being called must not push second out of this dispatch: second
            // runs in both dispatches, and first only in the first.
            dispatcher.removeEventListener(Event.CHANGE, first)
        }
        dispatcher.addEventListener(Event.CHANGE, first)
        dispatcher.addEventListener(Event.CHANGE, ObjectEventListener { calls.add("second") })
        dispatcher.dispatchEvent(Event(Event.CHANGE))
        dispatcher.dispatchEvent(Event(Event.CHANGE))
        assertEquals(listOf("first", "second", "second"), calls)
    }

    @Test
    fun signalListenerRemovingItselfDoesNotSkipTheNext() {
        val signal = FunctionSignal()
        val calls = ArrayList<String>()
        lateinit var first: ObjectEventListener<Any?>
        first = ObjectEventListener {
            calls.add("first")
            // The same self-removal rule as for EventDispatcher, applied here to a signal.
            signal.removeListener(first)
        }
        signal.addListener(first)
        signal.addListener(ObjectEventListener<Any?> { calls.add("second") })
        signal.emit(null)
        signal.emit(null)
        assertEquals(listOf("first", "second", "second"), calls)
    }
}
