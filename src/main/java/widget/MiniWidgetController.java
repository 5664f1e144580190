/*
 * Mini weather widget controller with fixed view ids and three layouts chosen by theme. On Android
 * 12 (API 31, VERSION_CODES.S) or later, when sizes are reported, it builds one RemoteViews per
 * size and combines them with SizedRemoteViews.create; otherwise it builds one view for the width
 * of the current orientation. Host orientation callbacks request redraws; the listener is
 * registered in the constructor and removed in onStop.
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

public class MiniWidgetController extends BaseWidgetController {

    public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MiniWidgetController");
        // Registered after super returns, once themeListener is initialized; initState runs inside
        // super, before this point.
        Host.shared.addOrientationListener(themeListener);
    }

    private void onThemeChanged(boolean isNight) {
        requestUpdate();
    }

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
                // Each reported width goes through DimenUtils2.convert and is rounded, and then
                // serves as widthDp for temperature text fitting.
                int width = Math.round(DimenUtils2.convert(this.context, sizeF.getWidth()));
                RemoteViews remoteViews = this.buildRemoteViews(width, this.getMiniLayoutId());
                // For the device theme, each built view is nested under the empty layout's root,
                // which is cleared first.
                if (this.getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE) {
                    RemoteViews themedWidget = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    themedWidget.removeAllViews(R.id.empty_layout_root);
                    themedWidget.addView(R.id.empty_layout_root, remoteViews);
                    remoteViews = themedWidget;
                }

                // Keyed by the reported SizeF, so equal sizes share one entry and the view built
                // last wins.
                dpSizes.put(sizeF, remoteViews);
            }

            return SizedRemoteViews.create(dpSizes);
        }

        // Fallback width is the portrait or landscape width from the options, chosen by the
        // current configuration's orientation.
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthDp = DimenUtils2.convertInt(this.context, isPortrait ? sizes.getPortraitWidth() : sizes.getLandscapeWidth());
        return buildRemoteViews(widthDp, getMiniLayoutId());
    }

    protected int getMiniLayoutId() {
        // The device theme gives the device-theme layout, a bold font alone gives the bold layout,
        // and anything else gives the plain layout.
        if (usesDeviceTheme()) {
            if (getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE) {
                return R.layout.mini_widget_layout_device_theme;
            }
            return R.layout.mini_widget_layout_bold;
        }
        return R.layout.mini_widget_layout;
    }

    @Override
    protected void onStop() {
        // Removes the orientation listener, then lets the base remove its weather and selection
        // listeners.
        Host.shared.removeOrientationListener(themeListener);
        super.onStop();
    }
}
