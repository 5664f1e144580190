package forecast2;

import android.content.Context;
import android.widget.RemoteViews;

import app.system.SystemContext;

/**
 * One piece of a widget's RemoteViews (a cell, a row, a whole widget): its layout, its background
 * tint (color and alpha) and the views it builds from them.
 */
public abstract class CellBuilder {
    protected final Context context = SystemContext.getInstance().getAppContext();
    public int layoutId;
    public float alpha = 1.0f;
    public int color;

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews buildRemoteViews();
}
