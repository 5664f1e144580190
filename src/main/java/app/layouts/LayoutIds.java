package app.layouts;

import yo.app.R;

/**
 * The footer rows of the server info lists: an error with a retry button, and a progress row.
 */
public abstract class LayoutIds {
    public static int errorLayout = R.layout.settings_footer_error;
    public static int progressLayout = R.layout.settings_footer_progress;
}
