/*
 * Holds the display values for the small inspector widget and turns them into RemoteViews,
 * applying background and text colors only when the device theme is off.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import pelbevik.IconResources;

import forecast2.WidgetModel;

import widget2.RemoteViewUtils;

import yo.app.R;

/**
 * Small widget representation.
 */

public class SmallInspectorWidget extends WidgetModel {

    public boolean showWeatherIcon;
    public String iconCode;
    public int iconSize;
    public String temperatureText;
    public String bottomText;
    public String topText;
    public PendingIntent clickIntent;
    public boolean useDeviceTheme;

    public SmallInspectorWidget() {
        setLayoutRes(R.layout.small_inspector_layout);
    }

    /**
     * Null text leaves the layout's existing text in place; without the device theme the color is
     * fillColor with its alpha byte forced to fully opaque.
     */
    private void setTextAndColor(RemoteViews views, int viewId, String text) {
        if (text != null) {
            views.setTextViewText(viewId, text);
        }
        if (!useDeviceTheme) {
            views.setTextColor(viewId, 0xFF000000 | fillColor);
        }
    }

    @Override
    public RemoteViews toRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        if (!useDeviceTheme) {
            views.setInt(R.id.widget_background, "setBackgroundColor", 0);
            views.setImageViewResource(R.id.widget_background, backgroundRes);
            // Alpha is scaled to 0–255 and truncated, so 0.5 becomes 127; the tint is lineColor
            // made fully opaque.
            RemoteViewUtils.setViewImageAlpha(views, R.id.widget_background, (int) (alpha * 255f));
            RemoteViewUtils.setViewColorFilter(views, R.id.widget_background, 0xFF000000 | lineColor);
        }
        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when the
        // icon is hidden.
        int visibility = showWeatherIcon ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.weather_icon, visibility);
        if (showWeatherIcon) {
            IconResources.INSTANCE.setIcon(views, R.id.weather_icon, iconCode, iconSize);
        }

        setTextAndColor(views, R.id.temperature, temperatureText);
        setTextAndColor(views, R.id.top, topText);
        setTextAndColor(views, R.id.bottom, bottomText);

        // clickIntent is null unless the builder was dirty.
        views.setOnClickPendingIntent(R.id.root, clickIntent);
        return views;
    }
}
