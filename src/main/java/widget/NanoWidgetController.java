/*
 * Nano weather widget controller that builds views the same way as the mini controller but also
 * picks its layout by height. On Android 12 (API 31) or later, when sizes are reported, it builds
 * one RemoteViews per size, keyed by SizeF and combined with SizedRemoteViews.create; otherwise it
 * uses the width and height of the current orientation. Host orientation callbacks request redraws
 * between construction and onStop.
 */
package widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import widgetutil.SizedRemoteViews;

import app.util.DimenUtils2;

import app.host.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tj.WidgetSizes;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInfos;

public class NanoWidgetController extends BaseWidgetController {
    public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "NanoWidgetController");
        Host.shared.addOrientationListener(themeListener);
    }

    private void onThemeChanged(boolean isNight) {
        requestUpdate();
    }

    /**
     * Held in a field so that onStop removes the same instance the constructor registered.
     */
    private final Host.OrientationListener themeListener = isNight -> onThemeChanged(isNight);


    @Override
    protected ViewIds createViewIds() {
        ViewIds viewIds = new ViewIds();
        viewIds.backgroundId = R.id.widget_background;
        viewIds.locationId = R.id.location_name;
        viewIds.temperatureId = R.id.temperature;
        viewIds.iconId = R.id.weather_icon;
        return viewIds;
    }

    @Override
    public RemoteViews createRemoteViews() {
        Bundle options = getWidgetOptions();
        WidgetSizes sizes = new WidgetSizes(options);
        List<SizeF> sizeFList = sizes.getSizes();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizeFList != null && !sizeFList.isEmpty()) {
            Map<SizeF, RemoteViews> dpSizes = new HashMap<>();

            for (SizeF sizeF : sizeFList) {
                int width = Math.round(DimenUtils2.convert(this.context, sizeF.getWidth()));
                // Width goes through DimenUtils2.convert before rounding, while height is only
                // rounded, so getNanoLayoutId compares the rounded reported height with 68.
                RemoteViews remoteViews = this.buildRemoteViews(width, this.getNanoLayoutId(Math.round(sizeF.getHeight())));
                // For the device theme, the built view is nested inside the empty layout's root,
                // which is cleared first.
                if (this.getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE) {
                    RemoteViews themedWidget = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    themedWidget.removeAllViews(R.id.empty_layout_root);
                    themedWidget.addView(R.id.empty_layout_root, remoteViews);
                    remoteViews = themedWidget;
                }

                dpSizes.put(sizeF, remoteViews);
            }

            return SizedRemoteViews.create(dpSizes);
        }

        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthDp = DimenUtils2.convertInt(this.context, isPortrait ? sizes.getPortraitWidth() : sizes.getLandscapeWidth());
        // Fallback picks the portrait or landscape width and height by the current orientation;
        // only the width is converted with DimenUtils2.convertInt.
        return buildRemoteViews(widthDp, getNanoLayoutId(isPortrait ? sizes.getPortraitHeight() : sizes.getLandscapeHeight()));
    }

    @Override
    protected void onStop() {
        Host.shared.removeOrientationListener(themeListener);
        super.onStop();
    }

    /**
     * Starts from the plain layout and overrides it: a height of 68 or more selects a 58 variant,
     * and a bold or device theme selects a bold or device-theme variant. For example, height 80
     * with a bold font and no device theme gives nano_widget_layout_58_bold, and height 40 with
     * the device theme gives nano_widget_layout_device_theme.
     */
    protected int getNanoLayoutId(int heightDp) {
        boolean is58 = heightDp >= 68;
        int layoutId = R.layout.nano_widget_layout;
        // createViewIds in this class returns a new object on each call, so this test passes
        // unless a subclass overrides it to return null.
        if (createViewIds() != null && is58) {
            layoutId = R.layout.nano_widget_layout_58;
        }
        if (usesDeviceTheme()) {
            layoutId = R.layout.nano_widget_layout_bold;
            if (getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE) {
                layoutId = R.layout.nano_widget_layout_device_theme;
            }
            if (createViewIds() != null && is58) {
                layoutId = R.layout.nano_widget_layout_58_bold;
                if (getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE) {
                    layoutId = R.layout.nano_widget_layout_58_device_theme;
                }
            }
        }
        return layoutId;
    }

}
