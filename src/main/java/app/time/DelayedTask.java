/*
 * Base for a task holding a delay and a separate ms value, both freely settable, with ms at 0
 * until set; subclasses supply run(boolean).
 */
package app.time;

public abstract class DelayedTask {
   private long delay;
   private long ms;

   public DelayedTask(long delay) {
      this.delay = delay;
   }

   public final long getDelay() {
      return this.delay;
   }

   public final long getMs() {
      return this.ms;
   }

   public abstract void run(boolean value);

   public final void setDelay(long delay) {
      this.delay = delay;
   }

   public final void setMs(long ms) {
      this.ms = ms;
   }
}
