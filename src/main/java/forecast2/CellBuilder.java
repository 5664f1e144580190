package forecast2;

import android.content.Context;
import android.widget.RemoteViews;

import app.system.SystemContext;

/**
 * One piece of a widget's RemoteViews (a cell, a row, a whole widget): its layout, its background
 * drawable tinted with color at alpha (the device theme leaves colors to the system), and the
 * views it builds from them.
 */
public abstract class CellBuilder {
    protected final Context context = SystemContext.getInstance().getAppContext();
    public int layoutId;
    public float alpha = 1.0f;
    public int color;
    public int backgroundRes;
    /**
     * The size in px the cell is laid out for; 0 leaves it to the layout.
     */
    public int width;
    protected int height;
    protected boolean deviceTheme;
    protected boolean ready = true;

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDeviceTheme(boolean deviceTheme) {
        this.deviceTheme = deviceTheme;
    }

    /**
     * A cell that is not ready shows its frame without data.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public abstract RemoteViews buildRemoteViews();
}
