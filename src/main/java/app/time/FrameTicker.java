package app.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * A queue of DelayedTasks run on the thread that made the ticker, once their delay has passed.
 * Time moves only while the ticker is running and not paused; while running it ticks itself
 * about once a frame, and tick may also be called directly. A task's ms is the ticker time at
 * which it is due.
 */
public class FrameTicker {
    private static final long FRAME_MS = 16L;

    private final ArrayList<DelayedTask> tasks = new ArrayList<>();
    private final Handler handler;
    private boolean running = false;
    private boolean paused = false;
    private boolean disposed = false;
    private long time = 0L;
    private long lastUptime = -1L;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            tick();
            if (isTicking()) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public FrameTicker() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    private boolean isTicking() {
        return running && !paused && !disposed;
    }

    private void updateTicking() {
        handler.removeCallbacks(frame);
        lastUptime = -1L;
        if (isTicking()) {
            lastUptime = SystemClock.uptimeMillis();
            handler.postDelayed(frame, FRAME_MS);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean value) {
        if (running == value) return;
        running = value;
        updateTicking();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        updateTicking();
    }

    public long getTime() {
        return time;
    }

    /** Queues the task to run getDelay() ms of ticker time from now. */
    public void add(DelayedTask task) {
        task.setMs(time + task.getDelay());
        tasks.add(task);
    }

    /** Drops a queued task without running it. */
    public void remove(DelayedTask task) {
        tasks.remove(task);
    }

    /** Queues the task like add and returns it. */
    public DelayedTask addTask(DelayedTask task) {
        add(task);
        return task;
    }

    /** Drops a queued task and runs it as stopped. */
    public void removeTask(DelayedTask task) {
        if (tasks.remove(task)) {
            task.run(true);
        }
    }

    /** Advances the ticker time by the real time since the last tick and runs the due tasks. */
    public void tick() {
        if (!isTicking()) return;
        long now = SystemClock.uptimeMillis();
        if (lastUptime >= 0L) {
            time += now - lastUptime;
        }
        lastUptime = now;
        ArrayList<DelayedTask> due = new ArrayList<>();
        for (DelayedTask t : tasks) {
            if (t.getMs() <= time) due.add(t);
        }
        for (DelayedTask t : due) {
            if (tasks.remove(t)) {
                t.run(false);
            }
        }
    }

    /** Stops ticking; the tasks still queued are run with cancellation set. */
    public void dispose() {
        disposed = true;
        handler.removeCallbacks(frame);
        ArrayList<DelayedTask> pending = new ArrayList<>(tasks);
        tasks.clear();
        for (DelayedTask t : pending) {
            t.run(true);
        }
    }
}
