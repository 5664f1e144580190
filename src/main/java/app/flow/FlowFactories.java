/*
 * Builds block-driven flows: a BlockChannelFlow, or a SimpleBlockFlow that calls the block
 * straight on the collector.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

abstract class FlowFactories {
   public static final Flow createChannelFlow(Function2 block) {
      return new BlockChannelFlow(block, null, 0, null, 14, null);
   }

   public static final Flow createSimpleFlow(Function2 block) {
      return new SimpleBlockFlow(block);
   }
}
