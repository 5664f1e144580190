package app.tween;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.ArrayList;

/**
 * A timed change from progress 0 to 1: while running, each animation frame passes the eased
 * progress to update. Timing comes from Android's ValueAnimator, so it runs on the looper of the
 * thread that starts it.
 */
public abstract class Tween {
    public interface Listener {
        void onAnimationStart(Tween animation);

        void onAnimationEnd(Tween animation);

        void onAnimationRepeat(Tween animation);

        void onAnimationCancel(Tween animation);
    }

    public interface AnimationListener extends Listener {
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private boolean cancelled = false;

    public Tween() {
        animator.addUpdateListener(a -> update((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (Listener l : new ArrayList<>(listeners)) l.onAnimationStart(Tween.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (Listener l : new ArrayList<>(listeners)) l.onAnimationEnd(Tween.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (Listener l : new ArrayList<>(listeners)) l.onAnimationRepeat(Tween.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (Listener l : new ArrayList<>(listeners)) l.onAnimationCancel(Tween.this);
            }
        });
    }

    /** Applies progress f, 0 at the start and 1 at the end. */
    public abstract void update(float f);

    public void setProgress(float f) {
        update(f);
    }

    public long getDuration() {
        return animator.getDuration();
    }

    public void setDuration(long ms) {
        animator.setDuration(ms);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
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

    public void start() {
        cancelled = false;
        animator.start();
    }

    public void play() {
        start();
    }

    /** Stops where it is; listeners get onAnimationCancel, then onAnimationEnd. */
    public void cancel() {
        if (animator.isStarted()) {
            cancelled = true;
        }
        animator.cancel();
    }

    public void stop() {
        cancel();
    }

    public boolean isRunning() {
        return animator.isStarted();
    }

    public boolean isPlaying() {
        return isRunning();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
