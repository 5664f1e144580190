package forecast2;

import android.content.Context;
import android.widget.RemoteViews;

import app.system.SystemContext;

/**
 * A section of a widget below its rows (the inspector's current weather): its layout, background
 * drawable tinted with lineColor at alpha, text color, and the views built from them.
 */
public abstract class WidgetModel {
    protected final Context context = SystemContext.getInstance().getAppContext();
    protected int layoutRes;
    public int backgroundRes;
    public float alpha = 1.0f;
    public int lineColor;
    public int fillColor;

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public abstract RemoteViews toRemoteViews();
}
