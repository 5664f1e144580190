/*
 * Creates state flows and decides whether a read-only flow needs channel fusion, alongside two
 * symbol tokens exposed by getters.
 */
package app.flow;

import flow.FlowSentinels;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.internal.Symbol;

public abstract class StateFlowFactory {
   private static final Symbol noneToken = new Symbol("NONE");
   private static final Symbol pendingToken = new Symbol("PENDING");

   public static final MutableStateFlow createStateFlow(Object value) {
      // A null initial value is replaced by nullMarker, so the constructor never receives null.
      return (MutableStateFlow)(new StateFlowImpl(value == null ? FlowSentinels.nullMarker : value));
   }

   public static final Symbol getNoneToken() {
      return noneToken;
   }

   public static final Symbol getPendingToken() {
      return pendingToken;
   }

   public static final Flow fuseState(ReadonlyFlow $this$fuseState, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      // The flow is returned as is for DROP_OLDEST with capacity 0, 1 or -2; capacity 5 with
      // DROP_OLDEST, or any SUSPEND setting, goes to ChannelFlowFactory.fuse.
      return (Flow)((capacity < 0 || capacity >= 2) && capacity != -2 || onBufferOverflow != BufferOverflow.DROP_OLDEST ? ChannelFlowFactory.fuse((SharedFlow)$this$fuseState, context, capacity, onBufferOverflow) : $this$fuseState);
   }
}
