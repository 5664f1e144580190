/*
 * Builds the RemoteViews for the first day cell from ForecastCell2's fields. With showLocation it
 * shows "Today", the location name and optionally the date. Otherwise it shows a compact form with
 * "Today", the temperature and the weather icon, shrinking text when the cell is short.
 * ForecastController sets the date, location and max-width flags before buildRemoteViews runs; the
 * selected color, click intent and common bindings are applied after either form.
 */
package forecast2;

import android.view.View;
import android.widget.RemoteViews;

import app.locale.LocaleManager;
import app.util.DimenUtils2;
import pelbevik.IconResources;
import widget2.RemoteViewUtils;
import yo.app.R;

public class LiveDayCell extends ForecastCell2 {
    /**
     * Applied to the location name only when positive.
     */
    private int maxWidth;
    private boolean showDate;
    private boolean showLocation;
    private String locationName;

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        if (showLocation) {
            bindLiveViews(views);
        } else {
            bindCompactViews(views);
        }

        applyBackground(views, selected);

        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }

        // The selected background color is skipped for the device theme.
        if (selected && !deviceTheme) {
            RemoteViewUtils.setViewBackgroundColor(views, R.id.day, selectedBackgroundColor);
        }

        // Common bindings run after either form, and the max width is applied last.
        bindCommon(views);
        if (maxWidth > 0) {
            views.setInt(R.id.location_name, "setMaxWidth", maxWidth);
        }

        return views;
    }

    private void bindLiveViews(RemoteViews views) {
        views.setTextViewText(R.id.today_name, LocaleManager.getString("Today"));
        views.setViewVisibility(R.id.today_name, View.VISIBLE);
        views.setTextViewText(R.id.location_name, locationName);
        // This branch runs only when showLocation is true, so the location name is always made
        // visible here.
        views.setViewVisibility(R.id.location_name, showLocation ? View.VISIBLE : View.GONE);

        views.setViewVisibility(R.id.today_date, showDate ? View.VISIBLE : View.GONE);
        if (showDate) {
            views.setTextViewText(R.id.today_date, dateText);
            applyTextStyle(views, R.id.today_date);
        }

        // Text colors are set only outside the device theme.
        if (!deviceTheme) {
            views.setTextColor(R.id.location_name, textColor);
            views.setTextColor(R.id.today_name, textColor);
        }
    }

    public void setShowDate(boolean value) {
        showDate = value;
    }

    public void setLocationName(String value) {
        locationName = value;
    }

    public void setShowLocation(boolean value) {
        showLocation = value;
    }

    public void setMaxWidth(int value) {
        maxWidth = value;
    }

    protected void bindCompactViews(RemoteViews views) {
        // Small when the pixel height is below smallHeightDp converted to pixels; at density 2 the
        // 75 dp threshold is 150 px, so a 120 px cell is small.
        boolean isSmall = this.height < DimenUtils2.dpToPx(this.context, this.smallHeightDp);

        views.setTextViewText(R.id.today_name, LocaleManager.getString("Today"));
        if (isSmall) {
            RemoteViewUtils.setTextSizeDip(views, R.id.today_name, this.todayTextSize);
        }

        views.setViewVisibility(R.id.today_name, View.VISIBLE);
        applyTextStyle(views, R.id.today_name);
        // The compact form hides the day name and shows only "Today" and the temperature.
        views.setViewVisibility(R.id.day_name, View.GONE);

        views.setTextViewText(R.id.day_temperature, this.temperatureText);

        if (!deviceTheme) {
            views.setTextColor(R.id.day_temperature, textColor);
        }

        views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (isSmall) {
            RemoteViewUtils.setTextSizeDip(views, R.id.day_temperature, this.temperatureTextSize);
        }

        // INVISIBLE keeps the icon's space when there is no icon.
        views.setViewVisibility(R.id.day_weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);

        if (iconVisible) {
            // The icon index is the icon set's offset plus the cell's icon code.
            IconResources.INSTANCE.applyIconSet(views, R.id.day_weather_icon, this.iconSet, IconResources.INSTANCE.getIconOffset() + this.iconCode);
        }
    }
}
