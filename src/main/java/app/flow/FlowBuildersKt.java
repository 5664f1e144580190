/*
 * Gathers the public flow entry points, each a one-line delegate to a package helper, so
 * buffering, collection and block-based builders are reached through one class while their logic
 * lives elsewhere.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ReceiveChannel;

public abstract class FlowBuildersKt {
   public static final Flow buffer(Flow $this$buffer, int capacity, BufferOverflow onBufferOverflow) {
      return ChannelFlowBuffers.buffered($this$buffer, capacity, onBufferOverflow);
   }

   /**
    * Mask 3 ignores both passed values and buffers with -2 and SUSPEND, while mask 0 keeps both
    * arguments.
    */
   public static Flow bufferWithDefaults(Flow flow, int capacity, BufferOverflow onBufferOverflow, int mask, Object object$default) {
      return ChannelFlowBuffers.bufferedWithDefaults(flow, capacity, onBufferOverflow, mask, object$default);
   }

   /**
    * Channel-backed: the block runs as a producer, unlike simpleFlow, which runs it directly on
    * the collector.
    */
   public static final Flow flowBlock(Function2 block) {
      return FlowFactories.createChannelFlow(block);
   }

   public static final Flow conflate(Flow $this$conflate) {
      return ChannelFlowBuffers.conflated($this$conflate);
   }

   public static final Flow cancellable(Flow $this$cancellable) {
      return CancellableFlow.cancellable($this$cancellable);
   }

   public static final Flow mapWith(Flow $this$mapWith, Function2 block) {
      return MapWithFlow.mapWith($this$mapWith, block);
   }

   public static final Object collectFrom(FlowCollector $this$collectFrom, ReceiveChannel channel, Continuation $completion) {
      return ChannelCollector.collect($this$collectFrom, channel, $completion);
   }

   /**
    * Runs the collector check first, then collects the flow into this collector, returning Unit or
    * the suspended marker.
    */
   public static final Object collectInto(FlowCollector $this$collectInto, Flow flow, Continuation $completion) {
      return FlowCollect.collectWith($this$collectInto, flow, $completion);
   }

   /**
    * Delegates to a check with an empty body, so every collector, including null, passes.
    */
   public static final void checkCollector(FlowCollector $this$checkCollector) {
      NoOpCollector.noOp($this$checkCollector);
   }

   public static final Object collectAll(Flow flow, Continuation $completion) {
      return CollectAll.collectAll(flow, $completion);
   }

   public static final Flow simpleFlow(Function2 block) {
      return FlowFactories.createSimpleFlow(block);
   }
}
