/*
 * Shared base for weather widgets that fill RemoteViews with a location name, air temperature and
 * weather icon. Subclasses supply view ids, layouts and createRemoteViews, and buildRemoteViews
 * does the filling. onStarted draws once and then subscribes to the monitor's delta event and to
 * the host's selection change event, and onStop removes those same listeners. Each event and each
 * options change calls requestUpdate. updateViews pushes the result of createRemoteViews to
 * AppWidgetManager for this widget id.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import widget.render.WidgetBinder;

import app.host.Host;

import app.location2.LocationInfo;
import app.location2.LocationCache;

import app.analytics.Logger;

import widget2.RemoteViewUtils;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;

import textfit.TextSizeFitter;

import app.weather2.WeatherFormatter;
import app.weather2.WeatherState;

import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInfos;

public abstract class BaseWidgetController extends WidgetController {
    public BaseWidgetController(Context context, WidgetInfo widgetInfo, String tag) {
        super(context, widgetInfo, tag);
        // initState is an overridable hook called from here, so an override runs before the
        // subclass's own field initializers and sees those fields still unset.
        initState(getWidgetOptions());

    }

    private void onWeatherChanged(Event e) {
        requestUpdate();
    }

    private void onLocationChanged(Event e) {
        requestUpdate();
    }

    /**
     * Each listener is created once and kept in a field, so onStop can remove the exact object
     * that onStarted added.
     */
    private ObjectEventListener weatherListener = event -> onWeatherChanged((Event) event);
    private ObjectEventListener locationListener = event -> onLocationChanged((Event) event);

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        // The new options carry the sizes that createRemoteViews reads, so a redraw is requested
        // after the base handling.
        requestUpdate();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opens the app only when a location holder exists, the widget is enabled and the intent
        // extras carry a locationId; the id's value itself is not passed on.
        if (locationHolder == null) {
            return;
        }

        if (!isWidgetEnabled()) {
            return;
        }

        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        if (locationId == null) {
            return;
        }
        launchApp(null, null);
    }

    /**
     * Logs and returns null when the resolved location id has no cached info; on the single-size
     * path the caller returns that null, and updateViews then leaves the widget as it was.
     */
    protected RemoteViews buildRemoteViews(int widthDp, int layoutId) {
        String id = locationHolder.getLocation().getResolvedIdFn();
        LocationInfo info = LocationCache.findInfo(id);
        if (info == null) {
            Logger.log(getDebugTag(), "info is null, locationId=" + id + ", skipped");
            return null;
        }
        WeatherState weatherState = locationHolder.getMonitor().getMomentWeather();
        if (Logger.getDebugEnabled()) {
            Logger.debug(getDebugTag(), "location name=" + info.getName());
        }
        RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);

        ViewIds viewIds = createViewIds();

        WidgetInfos widget = getViewTheme();
        // No background is bound for the device theme; every other theme binds one, passing
        // whether the location is custom.
        if (widget.getTheme() != WidgetInfos.Theme.THEME_DEVICE) {
            WidgetBinder.bindBackground(view, viewIds.backgroundId, getViewTheme(), locationHolder.isCustomLocation());
        }

        view.setTextViewText(viewIds.locationId, info.getFullName());
        applyTextColor(view, viewIds.locationId);

        String temperatureText = WeatherFormatter.formatAirTemperature(weatherState, false, false);
        view.setTextViewText(viewIds.temperatureId, temperatureText);
        // Text size mode 1 fits the temperature text to widthDp and applies the fitted size in
        // dip; other modes keep the layout's text size.
        if (locationHolder.getInfo().getTextSizeMode() == 1) {
            TextSizeFitter resizeFont = new TextSizeFitter();
            resizeFont.text = temperatureText;
            resizeFont.widthDp = widthDp;
            resizeFont.fit();
            RemoteViewUtils.setTextSizeDip(view, viewIds.temperatureId, resizeFont.getTextSize());
        }
        applyTextColor(view, viewIds.temperatureId);

        // icon
        String iconSet = widget.resolveIconSet(context);
        WidgetBinder.bindWeatherIcon(view, viewIds.iconId, iconSet, locationHolder.getMonitor());

        PendingIntent pending = createOpenPendingIntent();
        view.setOnClickPendingIntent(viewIds.backgroundId, pending);
        return view;
    }

    protected class ViewIds {
        public int backgroundId;
        public int locationId;
        public int temperatureId;
        public int iconId;

    }

    /**
     * True for bold-font themes and for the device theme; subclasses use it to pick a bold or
     * device-theme layout.
     */
    protected boolean usesDeviceTheme() {
        WidgetInfos info = getViewTheme();
        return info.getBoldFont() || (info.getTheme() == WidgetInfos.Theme.THEME_DEVICE);
    }

    protected void initState(Bundle bundle) {
    }

    protected abstract ViewIds createViewIds();

    @Override
    protected void onStop() {
        locationHolder.getMonitor().getDeltaEvent().remove(weatherListener);
        Host.shared.getWidgetSelectionController().changeEvent.remove(locationListener);
    }

    @Override
    protected void onStarted() {
        requestUpdate();
        locationHolder.getMonitor().getDeltaEvent().add(weatherListener);
        Host.shared.getWidgetSelectionController().changeEvent.add(locationListener);
    }

    @Override
    protected void updateViews() {
        // Nothing is built without the host's widget selection controller, and a null from
        // createRemoteViews skips the push.
        if (Host.shared.getWidgetSelectionController() == null) {
            return;
        }
        RemoteViews view = createRemoteViews();
        if (view == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), view);
    }
}
