package forecast2;

/**
 * The forecast timeline's cells: their count (left margin), the hours between cells (top margin)
 * and the hour of the first cell after the current one (right margin). There is no bottom margin,
 * and the values are not range-checked.
 */
public final class ForecastConfig {
    private int leftMargin;
    private int topMargin;
    private int rightMargin;

    public final int getLeftMargin() {
        return this.leftMargin;
    }

    public final void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public final int getTopMargin() {
        return topMargin;
    }

    public final void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public final int getRightMargin() {
        return rightMargin;
    }

    public final void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public final int getCellCount() {
        return leftMargin;
    }

    public final void setCellCount(int value) {
        leftMargin = value;
    }

    public final int getForecastCellInterval() {
        return topMargin;
    }

    public final void setForecastCellInterval(int value) {
        topMargin = value;
    }

    public final int getForecastStartHour() {
        return rightMargin;
    }

    public final void setForecastStartHour(int value) {
        rightMargin = value;
    }
}
