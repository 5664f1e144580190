/*
 * Subclasses supply update, and start, step and cancel drive it through one Handler and one frame
 * Runnable. start records the uptime, tells listeners, applies the eased progress at 0 and queues
 * the first frame. Each step queues the next one until the elapsed time reaches the duration, then
 * applies 1 and fires onAnimationEnd. cancel removes the queued frame and fires onAnimationCancel
 * before onAnimationEnd.
 */
package app.tween;

import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

/**
 * A timed change from progress 0 to 1: while running, each frame (about every 16 ms, on the looper
 * of the thread that made the tween) passes the eased progress to update; the last frame passes
 * exactly 1.
 */
public abstract class Tween {
    public interface Listener {
        /**
         * Every method has an empty default, so a listener overrides only the events it needs.
         */
        default void onAnimationStart(Tween animation) {
        }

        default void onAnimationEnd(Tween animation) {
        }

        default void onAnimationRepeat(Tween animation) {
        }

        default void onAnimationCancel(Tween animation) {
        }
    }

    public interface AnimationListener extends Listener {
    }

    private static final long FRAME_MS = 16L;

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final Handler handler;
    private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * In milliseconds; zero or less makes the first frame end the tween at progress 1.
     */
    private long duration = 300L;
    private long startTime = 0L;
    private boolean running = false;
    private boolean cancelled = false;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public Tween() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Applies progress f, 0 at the start and 1 at the end. */
    public abstract void update(float f);

    /**
     * Applies a progress at once, outside the timed run: no listener is told and running is left
     * as it is.
     */
    public void setProgress(float f) {
        update(f);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    /** Starts from progress 0; a running tween starts over. */
    public void start() {
        // Removing the queued frame first keeps a restart from leaving two frame chains running
        // side by side.
        handler.removeCallbacks(frame);
        cancelled = false;
        running = true;
        startTime = SystemClock.uptimeMillis();
        // Listeners are walked over a copy, so a callback may add or remove listeners without a
        // ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
        update(interpolator.getInterpolation(0f));
        handler.postDelayed(frame, FRAME_MS);
    }

    public void play() {
        start();
    }

    private void step() {
        if (!running) return;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Example: with duration 300 and elapsed 310, update gets exactly 1f rather than an eased
        // 310/300, so the last value is exact even when the last frame comes late.
        if (duration <= 0L || elapsed >= duration) {
            running = false;
            update(1f);
            for (Listener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
            return;
        }
        // Example: elapsed 150 of 300 passes getInterpolation(0.5f), which the default ease maps
        // to 0.5.
        update(interpolator.getInterpolation(elapsed / (float) duration));
        handler.postDelayed(frame, FRAME_MS);
    }

    /** Stops where it is; listeners get onAnimationCancel, then onAnimationEnd. */
    public void cancel() {
        // A tween that is not running is left alone, so a second cancel tells the listeners
        // nothing.
        if (!running) return;
        running = false;
        cancelled = true;
        handler.removeCallbacks(frame);
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationCancel(this);
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
    }

    public void stop() {
        cancel();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPlaying() {
        return isRunning();
    }

    /**
     * True from a cancel until the next start; a tween that ended on its own reports false.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
