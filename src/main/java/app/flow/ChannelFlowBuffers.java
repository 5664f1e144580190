/*
 * Validates and normalises buffer settings, then fuses them into a flow: a ContextFusingFlow goes
 * through its own fuse path, and any other flow is wrapped in a FusedChannelFlow. The defaults
 * helper fills in capacity and overflow from a bit mask before delegating back through
 * FlowBuildersKt.buffer.
 */
package app.flow;

import flow.ContextFusingFlow;
import flow.FusedChannelFlow;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;

abstract class ChannelFlowBuffers {
   public static final Flow buffered(Flow $this$buffered, int capacity, BufferOverflow onBufferOverflow) {
      Flow fused;
      // Of the negative values only -2 and -1 pass, so -3 or -5 throw here.
      if (capacity < 0 && capacity != -2 && capacity != -1) {
         String msg$iv = "Buffer size should be non-negative, BUFFERED, or CONFLATED, but was " + capacity;
         throw (new IllegalArgumentException(msg$iv.toString()));
      } else if (capacity == -1 && onBufferOverflow != BufferOverflow.SUSPEND) {
         String msg$iv = "CONFLATED capacity cannot be used with non-default onBufferOverflow".toString();
         throw (new IllegalArgumentException(msg$iv));
      } else {
         // CONFLATED becomes a zero-capacity buffer that drops the oldest value
         if (capacity == -1) {
            onBufferOverflow = BufferOverflow.DROP_OLDEST;
            capacity = 0;
         }
         Flow $this$bufferedWithDefaults$iv = $this$buffered;
         int capacity$iv = capacity;
         BufferOverflow onBufferOverflow$iv = onBufferOverflow;
         // A fusing flow receives the settings through its own fuseFlow call instead of a new
         // FusedChannelFlow wrapper built here.
         if ($this$buffered instanceof ContextFusingFlow) {
            fused = ContextFusingFlow.DefaultFusingImpls.fuseFlow((ContextFusingFlow)$this$bufferedWithDefaults$iv, (CoroutineContext)null, capacity$iv, onBufferOverflow$iv, 1, (Object)null);
         } else {
            fused = new FusedChannelFlow($this$bufferedWithDefaults$iv, (CoroutineContext)null, capacity$iv, onBufferOverflow$iv, 2, null);
         }

         return fused;
      }
   }

   // Bit 1 of the mask selects the default capacity, bit 2 the default overflow strategy
   public static Flow bufferedWithDefaults(Flow flow, int capacity, BufferOverflow onBufferOverflow, int mask, Object unused) {
      if ((mask & 1) != 0) {
         capacity = -2;
      }

      if ((mask & 2) != 0) {
         onBufferOverflow = BufferOverflow.SUSPEND;
      }

      return FlowBuildersKt.buffer(flow, capacity, onBufferOverflow);
   }

   public static final Flow conflated(Flow $this$conflated) {
      // Trace: -1 with mask 2 makes the helper set SUSPEND, which passes the CONFLATED check, and
      // buffered then turns it into capacity 0 with DROP_OLDEST.
      return FlowBuildersKt.bufferWithDefaults($this$conflated, -1, (BufferOverflow)null, 2, (Object)null);
   }
}
