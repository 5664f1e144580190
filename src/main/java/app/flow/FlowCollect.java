/*
 * Collects a flow into a collector after the collector check, passing through a suspended marker
 * and turning every other result into Unit.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

abstract class FlowCollect {
   public static final Object collectWith(FlowCollector collector, Flow $this$collectWith, Continuation $completion) {
      FlowBuildersKt.checkCollector(collector);
      Object result = $this$collectWith.collect(collector, $completion);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
