/*
 * Implements collection by calling the stored block with the collector and continuation, with no
 * channel in between.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

final class SimpleBlockFlow extends BlockFlowBase {
   private final Function2 block;

   public SimpleBlockFlow(Function2 block) {
      super();
      this.block = block;
   }

   @Override
   public Object collectBlock(FlowCollector collector, Continuation $completion) {
      Object result = this.block.invoke(collector, $completion);
      // A suspended marker passes through, and any finished result is reported as Unit.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
