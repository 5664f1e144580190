package forecast2;

/**
 * Mutable holder for left, top and right margins. There is no bottom margin, and the values are
 * not range-checked.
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
}
