/*
 * Declares one suspending collect that pushes values into a given FlowCollector.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface Flow {
   Object collect(FlowCollector collector, Continuation continuation);
}
