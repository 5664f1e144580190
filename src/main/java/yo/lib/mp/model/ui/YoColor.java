/*
 * UI colors stored as ints in the form 0x00RRGGBB, with the top byte zero. Some names share a
 * value, so changing one constant can also change another.
 */
package yo.lib.mp.model.ui;

public final class YoColor {
    public static final YoColor INSTANCE = new YoColor();

    /**
     * New feature highlight color
     */
    public static final int NEW_FEATURE_COLOR = 0x0003aa1a;
    public static final int CALENDAR_WEATHER = 0x00d1d5e7;
    public static final int HIGHLIGHT = 0x006a9343;
    /**
     * Alias of HIGHLIGHT, so changing HIGHLIGHT also changes this.
     */
    public static final int GREEN_HIGHLIGHT = HIGHLIGHT;
    public static final int GREEN_DARK_HIGHLIGHT = 0x00355219;
    public static final int FOCUS_DAY = 0x002b6794;
    public static final int FOCUS_NIGHT = 0x001b3853;
    public static final int BRAND_COLOR = 0x00117eb1;
    public static final int UI_BUTTON_COLOR = 0x004b8ac5;
    public static final int ATTENTION_RED = 0x00af1900;
    public static final int HEART_COLOR = 0x00ed4956;
    public static final int BRAND_DARK_COLOR = 0x00142637;
    /**
     * Alias of ATTENTION_RED, whose value ALERT_EXTREME also repeats as a literal.
     */
    public static final int HOLIDAY_RED = ATTENTION_RED;
    /**
     * Used when no error color is given, as distinct from ERROR_COLOR.
     */
    public static final int ERROR_COLOR_NOT_PROVIDED = 0x005a5a5a;
    public static final int ERROR_COLOR = 0x00e21d1d;
    public static final int SALE_HIGHLIGHT = 0x00ffa70d;
    public static final int LIVE = 0x002fa900;

    public static final int DARK_ORANGE = 0x00c67711;

    /**
     * Personal weather station data color
     */
    public static final int PWS_DATA_COLOR = 0x00002643;
    /**
     * Extreme weather alert color
     */
    public static final int ALERT_EXTREME = 0x00af1900;
    /**
     * Same literal value as DARK_ORANGE, though it is written separately, so changing one does not
     * change the other.
     */
    public static final int ALERT_SEVERE = 0x00c67711;
    /**
     * Same literal value as BRAND_COLOR, kept as a separate literal.
     */
    public static final int ALERT_MODERATE = 0x00117eb1;
    /**
     * Minor weather alert color
     */
    public static final int ALERT_MINOR = 0x0069b3c5;
    /**
     * Color for outdated weather data
     */
    public static final int OUTDATED_WEATHER_COLOR = 0x00813d01;

    private YoColor() {
    }
}
