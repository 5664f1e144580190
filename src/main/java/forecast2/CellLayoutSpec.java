package forecast2;

/**
 * How the forecast widget is laid out for its size: its layouts, how many day and time cells fit,
 * their widths and the accent colors. ForecastController works it out before each build.
 */
public class CellLayoutSpec {
    public int layoutId;
    public int liveDayCellLayout;
    public int dayCellLayout;
    public int timeCellLayout;
    public int dayCellCount;
    public int dayCellWidth;
    public int timeCellCount;
    /**
     * The time cells' size in px; a height of 0 leaves it to the layout.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * 0 keeps the live cell's own width.
     */
    public int liveCellMaxWidth;
    public boolean timeBarEnabled;
    public boolean highlightEnabled;
    public int accentColor;
    public int selectedBackgroundColor;
}
