package yo.lib.mp.model.ui;

/**
 * Yo LIB UI-related utilities
 */
public final class YoUiUtil {
    public static final YoUiUtil INSTANCE = new YoUiUtil();

    private YoUiUtil() {
    }
}
