/*
 * Wraps a shared flow for channel fusion only when needed: capacity 0 or -3 with SUSPEND returns
 * the flow itself, and anything else wraps it in a FusedChannelFlow.
 */
package app.flow;

import flow.FusedChannelFlow;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.internal.Symbol;

public abstract class ChannelFlowFactory {
   public static final Symbol noValueToken = new Symbol("NO_VALUE");

   public static final Flow fuse(SharedFlow $this$fuse, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      return (Flow)(capacity != 0 && capacity != -3 || onBufferOverflow != BufferOverflow.SUSPEND ? new FusedChannelFlow($this$fuse, context, capacity, onBufferOverflow) : $this$fuse);
   }
}
