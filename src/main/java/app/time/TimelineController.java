/*
 * Drives periodic updates: tick stores a frame delta and emits it on onTick, setCurrentTime emits
 * changed, and setActive starts or stops the optional DelayTimer and FrameTicker together.
 * getTicker creates the ticker lazily; release stops the clock, then disposes of the ticker and
 * forgets it.
 */
package app.time;

import debug.DebugFlags;

import rs.core.event.FunctionSignal;

public final class TimelineController {

   public FunctionSignal changed = new FunctionSignal(false);
   public long currentTime;
   public long startTime;

   /**
    * Emits the frame's delta in ms on every tick, before the stage updates.
    */
   public final FunctionSignal onTick = new FunctionSignal(false);
   public long deltaMs;
   private boolean active;
   private DelayTimer clock;
   private FrameTicker ticker;

   public final void release() {
      DelayTimer clock = this.clock;
      if (clock != null) {
         clock.stop();
      }

      FrameTicker ticker = this.ticker;
      if (ticker != null) {
         ticker.dispose();
      }

      this.ticker = null;
   }

   public final void createClock() {
      // The interval is 33.333 ms divided by DebugFlags.speed, truncated to long: speed 1 gives 33
      // and speed 2 gives 16; speed 0 makes the quotient infinite, and the cast yields
      // Long.MAX_VALUE.
      this.clock = new DelayTimer((long)(33.333332F / DebugFlags.speed));
   }

   public final FrameTicker getTicker() {
      FrameTicker current = this.ticker;
      FrameTicker ticker = current;
      // A ticker created here starts in the current active state, so creating it before or after
      // setActive gives the same result.
      if (current == null) {
         ticker = new FrameTicker();
         ticker.setRunning(this.active);
         this.ticker = ticker;
      }

      return ticker;
   }

   public final void setActive(boolean active) {
      if (this.active != active) {
         this.active = active;
         DelayTimer clock = this.clock;
         if (clock != null) {
            clock.setRunning(active);
         }

         FrameTicker ticker = this.ticker;
         if (ticker != null) {
            ticker.setRunning(active);
         }

      }
   }

   public final FunctionSignal getTickSignal() {
      return onTick;
   }

   public final FunctionSignal getFrameEvent() {
      return onTick;
   }

   public final long getElapsedMs() {
      return deltaMs;
   }

   public final long getDelta() {
      return deltaMs;
   }

   public final long getTime() {
      return startTime;
   }

   public final void tick(long deltaMs) {
      this.deltaMs = deltaMs;
      this.onTick.emit(deltaMs);
   }

   public final void setCurrentTime(long time) {
      // While inactive, every time is stored as 0, and changed still fires with 0.
      if (!this.active) {
         time = 0L;
      }

      this.currentTime = time;
      this.changed.emit(time);
   }
}
