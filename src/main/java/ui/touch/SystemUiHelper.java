/*
 * Applies fullscreen system UI visibility flags to a view, or clears them all.
 */
package ui.touch;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class SystemUiHelper {

    public static void setFullscreen(Activity activity, ViewGroup view, boolean fullscreen, boolean hideNavigation) {
        applySystemUiFlags(view, fullscreen, hideNavigation);
    }

    private static void applySystemUiFlags(ViewGroup view, boolean fullscreen, boolean hideNavigation) {
        // immersive sticky fullscreen, optionally hiding the navigation bar as well
        view.setSystemUiVisibility(fullscreen ? hideNavigation ? 5638 : 5124 : 0);
    }
}
