/*
 * Gathers one widget's appearance settings from its WidgetInfos config and WidgetInfo into a
 * mutable value object that the hourly renderer reads. fromWidgetConfig fills every field and
 * marks the style ready.
 */
package forecast2;

import android.content.Context;

import app.system.SystemContext;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInfos;
import yo.widget.WidgetInfos.Theme;

public class WidgetStyle {
    public int cellCount;
    public Theme theme;
    public String temperatureUnit;
    public boolean ready;
    public boolean showsDetail;
    public int fillColor;
    public float alpha;
    public int lineColor;
    public int textColor;
    public boolean roundedEdges;
    public boolean showsAlert;
    public boolean isDark;

    public static WidgetStyle fromWidgetConfig(WidgetInfos config, WidgetInfo info) {
        WidgetStyle style = new WidgetStyle();
        style.theme = config.getTheme();
        style.alpha = config.getBackgroundAlpha();
        style.fillColor = config.getTextColor();
        style.lineColor = config.getBackgroundColor();
        // The text color starts as a copy of the configured text color held in fillColor.
        style.textColor = style.fillColor;
        Context context = SystemContext.getInstance().getAppContext();
        // Holds the icon set resolved with the application context, not a unit of measure.
        style.temperatureUnit = config.resolveIconSet(context);
        style.roundedEdges = config.getRoundedCorners();

        style.cellCount = info.widgetId;
        style.showsAlert = info.isShowControls();
        style.showsDetail = config.getBoldFont();
        style.ready = true;
        Theme theme = style.theme;
        // isDark is true only for the two dark themes.
        style.isDark = theme == Theme.THEME_DARK || theme == Theme.THEME_DARK_COLOR;
        return style;
    }
}
