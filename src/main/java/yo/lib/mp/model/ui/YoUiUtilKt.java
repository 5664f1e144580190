/*
 * Seen timeouts in milliseconds: two seconds in general and five seconds for tooltips.
 */
package yo.lib.mp.model.ui;

public final class YoUiUtilKt {

    public static final long SEEN_TIMEOUT_MS = 2000L;

    public static final long TOOLTIP_SEEN_TIMEOUT_MS = 5000L;
}
