/*
 * Emits tickEvent about once a minute on the main thread while running. start schedules a delayed
 * tick aimed half a second past the next minute boundary, and each tick emits and then reschedules
 * itself through the shared tickAction. start must only follow a stopped state and stop a running
 * one; each throws otherwise.
 */
package locationmenu;

import kotlin.Unit;

import runtime.Clock;

import rs.core.MpLoggerKt;
import rs.core.event.ActionSignal;

import app.time.TimeUtils;

import kotlin.jvm.functions.Function0;

public final class TimeTicker {
  public final ActionSignal tickEvent = new ActionSignal();
  private final Function0<Unit> tickAction;
  private boolean running;

  public TimeTicker() {
    TimeTicker ticker = this;

    tickAction = () -> {
      MpLoggerKt.d("TimeTicker", "onTick");
      // After stop, a tick that is already queued only logs and returns, which ends the chain.
      if (!ticker.running) return Unit.INSTANCE;
      ticker.tickEvent.emit();
      ticker.scheduleNextTick();
      return Unit.INSTANCE;
    };
  }

  private final void scheduleNextTick() {
    long now = Clock.now();
    // Half a second past the start of the next minute.
    long timeMsUtc = TimeUtils.truncateToMinute(now) + (long) 60500;
    // Example: at 12:03:20.000 the target is 12:04:00.500, so the delay is 40500 ms.
    long localMs = timeMsUtc - now;
    MpLoggerKt.d("TimeTicker", "queueNextTick: next after " + localMs + " ms");
    Clock.getMainThreadController().enqueueDelayed(tickAction, localMs);
  }

  public final boolean isRunning() {
    return running;
  }

  public final void start() {
    MpLoggerKt.d("TimeTicker", "start");
    if (!!running) throw new IllegalStateException("Check failed.".toString());
    if (running) return;
    running = true;
    scheduleNextTick();
  }

  public final void stop() {
    MpLoggerKt.d("TimeTicker", "stop");
    if (!running) throw new IllegalStateException("Check failed.".toString());
    if (!running) return;
    running = false;
    Clock.getMainThreadController().enqueue(tickAction);
  }
}
