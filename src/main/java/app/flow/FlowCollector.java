/*
 * Receives each value through a suspending emit that takes a continuation.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface FlowCollector {
   Object emit(Object value, Continuation continuation);
}
