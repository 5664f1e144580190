/*
 * Offers a collector check whose empty body accepts any argument, null included.
 */
package app.flow;

abstract class NoOpCollector {
   public static final void noOp(FlowCollector $this$noOp) {
   }
}
