package forecast2;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.util.DimenUtils2;
import pelbevik.IconResources;
import widget2.RemoteViewUtils;
import yo.app.R;

/**
 * One day cell of the forecast widget: day name, date, temperature and weather icon on its
 * background; a selected cell is highlighted, and below smallHeightDp the texts shrink.
 */
public class ForecastCell2 extends CellBuilder {
    public int textColor;
    public String iconSet;
    public int iconCode;
    protected boolean selected;
    protected PendingIntent clickIntent;
    protected int selectedBackgroundColor;
    protected int accentColor;
    protected boolean rounded;
    protected String dateText;
    protected String dayName;
    protected String temperatureText;
    protected boolean iconVisible = true;
    /**
     * -1 never shrinks the texts.
     */
    protected int smallHeightDp = -1;
    protected int verticalPadding;
    /**
     * Text sizes in dip below smallHeightDp.
     */
    protected int todayTextSize = 12;
    protected int temperatureTextSize = 14;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setClickIntent(PendingIntent clickIntent) {
        this.clickIntent = clickIntent;
    }

    public void setSelectedBackgroundColor(int color) {
        this.selectedBackgroundColor = color;
    }

    public void setAccentColor(int color) {
        this.accentColor = color;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    public void setDateText(String text) {
        this.dateText = text;
    }

    public void setDayName(String text) {
        this.dayName = text;
    }

    public void setTemperatureText(String text) {
        this.temperatureText = text;
    }

    public void setIconVisible(boolean visible) {
        this.iconVisible = visible;
    }

    public void setSmallHeightDp(int dp) {
        this.smallHeightDp = dp;
    }

    public void setVerticalPadding(int px) {
        this.verticalPadding = px;
    }

    protected boolean isSmall() {
        return smallHeightDp > 0 && height < DimenUtils2.dpToPx(context, smallHeightDp);
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(R.id.day_name, dayName);
        applyTextStyle(views, R.id.day_name);
        views.setTextViewText(R.id.day_date, dateText);
        applyTextStyle(views, R.id.day_date);
        views.setTextViewText(R.id.day_temperature, temperatureText);
        if (!deviceTheme) {
            views.setTextColor(R.id.day_temperature, 0xff000000 | textColor);
        }
        if (isSmall()) {
            RemoteViewUtils.setTextSizeDip(views, R.id.day_temperature, temperatureTextSize);
        }
        // INVISIBLE keeps the icon's space in the row.
        views.setViewVisibility(R.id.day_weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
        if (iconVisible && iconSet != null) {
            IconResources.INSTANCE.applyIconSet(views, R.id.day_weather_icon, iconSet, IconResources.INSTANCE.getIconOffset() + iconCode);
        }
        applyBackground(views, selected);
        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        bindCommon(views);
        return views;
    }

    /**
     * The background drawable tinted with color at alpha; a selected cell takes the selection
     * color instead, on the drawable when its corners are rounded so the highlight keeps them.
     */
    protected void applyBackground(RemoteViews views, boolean selected) {
        if (deviceTheme) {
            return;
        }
        views.setImageViewResource(R.id.day_background, backgroundRes);
        views.setInt(R.id.day_background, "setImageAlpha", Math.round(alpha * 255.0f));
        int tint = selected && rounded ? selectedBackgroundColor : color;
        views.setInt(R.id.day_background, "setColorFilter", 0xff000000 | tint);
        if (selected && !rounded) {
            RemoteViewUtils.setViewBackgroundColor(views, R.id.day, selectedBackgroundColor);
        }
    }

    /**
     * Padding, readiness (a cell that is not ready hides its data) and the accent of the selected
     * day's name.
     */
    protected void bindCommon(RemoteViews views) {
        views.setViewPadding(R.id.day_container, 0, verticalPadding, 0, verticalPadding);
        views.setViewVisibility(R.id.day, ready ? View.VISIBLE : View.INVISIBLE);
        if (selected && !deviceTheme) {
            views.setTextColor(R.id.day_name, 0xff000000 | accentColor);
        }
    }

    protected void applyTextStyle(RemoteViews views, int viewId) {
        if (!deviceTheme) {
            views.setTextColor(viewId, 0xff000000 | textColor);
        }
        if (isSmall()) {
            RemoteViewUtils.setTextSizeDip(views, viewId, todayTextSize);
        }
    }
}
