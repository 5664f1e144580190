/*
 * Builds one hourly time cell's RemoteViews from public fields the caller fills in: time text,
 * optional secondary text, an icon, and a background. Without useBackgroundTint, the background
 * image is drawn with the cell's alpha and color. With it, the image is left alone and an accent
 * color can be applied on API 31 and later. The cell view is also given the click intent.
 */
package forecast2;

import android.app.PendingIntent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import pelbevik.IconResources;
import widget2.RemoteViewUtils;
import yo.app.R;

public class TextCell extends CellBuilder {
    public CharSequence timeText;
    public CharSequence secondaryText;
    public String iconName;
    public int iconIndex;
    public int imageResId;
    /**
     * Null keeps the layout's own text color; the same holds for timeColor.
     */
    public Integer secondaryColor;
    public Integer timeColor;
    public PendingIntent clickIntent;
    public boolean useBackgroundTint = false;
    public boolean timeAccent = false;
    public boolean textAccent = false;
    public boolean backgroundAccent = false;

    private void bindSecondaryText(RemoteViews views) {
        CharSequence text = this.secondaryText;
        if (text != null) {
            views.setTextViewText(R.id.t, text);
            Integer color = this.secondaryColor;
            if (color != null) {
                views.setTextColor(R.id.t, color.intValue());
            }
            // Set after secondaryColor, so on API 31 and later the accent attribute overrides it.
            if (textAccent && Build.VERSION.SDK_INT >= 31) {
                views.setColorAttr(R.id.t, "setTextColor", android.R.attr.colorAccent);
            }
            views.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space when there is no secondary text.
            views.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private void bindTimeText(RemoteViews views) {
        // Only an empty string hides the time view; a null timeText leaves it visible.
        views.setViewVisibility(R.id.time,
                "".equals(this.timeText) ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.time, this.timeText);

        Integer color = this.timeColor;
        if (color != null) {
            views.setTextColor(R.id.time, color.intValue());
        }
        if (timeAccent && Build.VERSION.SDK_INT >= 31) {
            views.setColorAttr(R.id.time, "setTextColor", android.R.attr.colorAccent);
        }
    }

    private void bindIcon(RemoteViews views) {
        // An index of 0 or below hides the icon while keeping its space.
        boolean hasIcon = this.iconIndex > 0;
        views.setViewVisibility(R.id.i,
                hasIcon ? View.VISIBLE : View.INVISIBLE);
        if (hasIcon) {
            IconResources.INSTANCE.applyIconSet(views, R.id.i, iconName, this.iconIndex);
        }
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews v = new RemoteViews(context.getPackageName(), layoutId);

        bindTimeText(v);
        bindSecondaryText(v);
        bindIcon(v);
        bindBackground(v);

        // Set even when clickIntent is null.
        v.setOnClickPendingIntent(R.id.cell, this.clickIntent);

        // Without tinting, the cell's background color is cleared to 0 after the image is set.
        if (!useBackgroundTint) {
            RemoteViewUtils.setViewBackgroundColor(v, R.id.cell, 0);
        }

        return v;
    }

    protected void bindBackground(RemoteViews views) {
        if (!this.useBackgroundTint) {
            // Converts alpha from 0..1 to 0..255 by truncation, so 0.5 becomes 127. The color is
            // forced opaque by OR with 0xff000000.
            views.setInt(R.id.cell, "setAlpha", (int) (this.alpha * 255.0f));
            views.setInt(R.id.cell, "setColorFilter", 0xff000000 | this.color);
            views.setImageViewResource(R.id.cell, this.imageResId);
        } else if (this.backgroundAccent && Build.VERSION.SDK_INT >= 31) {
            views.setColor(R.id.cell, "setBackgroundColor", R.color.dynamic_selector_color);
        }
    }
}
