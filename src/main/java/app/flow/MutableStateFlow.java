/*
 * Adds a readable, writable current value to a read-only shared flow that also accepts emits.
 */
package app.flow;

public interface MutableStateFlow extends ReadonlyFlow, SharedFlow, FlowCollector {
   Object getValue();

   void setValue(Object value);
}
