package weather.notification;

/**
 * How the notification's forecast rows (RadarLayer) look: their layouts, whether the live day cell
 * heads the day row with the location, whether day cells show their date, whether cells show
 * weather icons (from the icon set colorAttribute), and the colors; WeatherNotification fills it
 * from the notification theme.
 */
public class LocationMonitorListener {
    public int layout;
    public int timeCellLayout;
    public int liveDayCellLayout;
    public int dayCellLayout;
    /**
     * The live day cell shows "Today" with the location name and date.
     */
    public boolean showHeader;
    /**
     * Day cells show their date under the day name.
     */
    public boolean showLabels;
    public boolean useCellIcons;
    /**
     * The cells' background tint, opaque RGB.
     */
    public int tint;
    /**
     * The icon set of the cells' weather icons ("color", "colorBright").
     */
    public String colorAttribute;
    /**
     * null leaves the layout's background.
     */
    public Integer backgroundColor;
    /**
     * The selected cell's text; null leaves the text color.
     */
    public Integer accentColor;
    public int textColor;
}
