/*
 * Holds settings for telling a small touch wobble from a real drag: twice the system touch slop, a
 * minimum distance converted to pixels, and an enabled flag. The flag starts on only when the app
 * targets an SDK above 22, and setEnabled can change it later. The listener types declare no
 * methods, and the state starts at 0.
 */
package ui.touch;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class TouchSlopHelper {
    private final Listener listener;
    private final Handler handler;
    private int state = 0;
    private int touchSlop;
    private int minDistance;
    private boolean enabled;

    public interface Listener {
    }

    public abstract static class SimpleListener implements ui.touch.TouchSlopHelper.Listener {
    }

    public TouchSlopHelper(Context context, ui.touch.TouchSlopHelper.Listener listener) {
        // Uses no Handler.
        this(context, listener, null);
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public TouchSlopHelper(Context context, ui.touch.TouchSlopHelper.Listener listener, Handler handler) {
        this.listener = listener;
        ViewConfiguration conf = ViewConfiguration.get(context);
        // Doubles the system touch slop, so a movement must go twice as far before it counts.
        this.touchSlop = conf.getScaledTouchSlop() * 2;
        // Converts the value 2 to pixels using the unit code 5 and the display metrics.
        this.minDistance = (int) TypedValue.applyDimension(5, 2.0f, context.getResources().getDisplayMetrics());
        this.handler = handler;
        // For a target SDK of 22 or below, enabled stays false until setEnabled is called.
        if (context.getApplicationInfo().targetSdkVersion > 22) {
            setEnabled(true);
        }
    }
}
