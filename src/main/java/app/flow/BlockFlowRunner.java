/*
 * Runs a stored two-argument block as the producer of a ChannelFlow, handing it the producer scope
 * and continuation; subclasses supply the rest, and toString prefixes the block to the parent's
 * description.
 */
package app.flow;

import flow.ChannelFlow;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;

abstract class BlockFlowRunner extends ChannelFlow {
   private final Function2 block;

   public BlockFlowRunner(Function2 block, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      super(context, capacity, onBufferOverflow);
      this.block = block;
   }

   @Override
   protected Object runBlock(ProducerScope scope, Continuation continuation) {
      Object result = this.block.invoke(scope, continuation);
      // A suspended marker passes through untouched so the caller suspends; any other result,
      // whatever its value, is reported as Unit.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   @Override
   public String toString() {
      return "block[" + this.block + "] -> " + super.toString();
   }
}
