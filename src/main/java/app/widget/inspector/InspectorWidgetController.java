/*
 * Builds and pushes the widget's RemoteViews for one location's current weather: name,
 * temperature, wind, pressure, feels-like, humidity, dew point, sunrise and sunset, plus the clock
 * and the buttons. createRemoteViews reads the widget size from the widget options and calls
 * buildRemoteViews once for the current orientation or, on SDK 31 and later, once for each
 * reported size; updateViews hands the result to AppWidgetManager. The constructor registers an
 * orientation listener. onStarted adds the weather-delta and location-change listeners and starts
 * the clock helper, and onStop releases the helper and removes all three listeners. Each listener
 * callback ends by rebuilding the views.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import widget.render.WidgetBinder;
import tj.ClockWidgetController;
import tj.WidgetSizes;
import widgetutil.SizedRemoteViews;
import debug.DebugFlags;
import app.device.info.DeviceUtils;
import app.host.Host;
import app.host.MomentChangeEvent;
import app.location2.LocationCache;
import app.location2.LocationInfo;
import app.moment.MomentModel;
import app.moment.MomentSunTexts;
import app.analytics.Logger;
import clocklayout.TextLayouter;
import clocklayout.TextLayoutResult;
import app.util.DimenUtils2;
import app.util.PendingIntents;
import app.weather2.WeatherFormatter;
import app.weather2.WeatherState;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;

import widget2.RemoteViewUtils;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInfos;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspectorWidgetController extends WidgetController {
    private ClockWidgetController viewHelper;
    /**
     * Listeners are kept in fields so that onStop can remove the same instances it registered; a
     * newly created lambda would not match the registered one.
     */
    private final Host.OrientationListener settingsListener = (isChanged) -> onSettingsChanged(isChanged);
    private ObjectEventListener weatherListener = value -> onWeatherChanged((Event) value);
    private ObjectEventListener locationListener = value -> onLocationChanged((Event) value);

    public InspectorWidgetController(Context context, WidgetInfo info) {
		super(context, info, "InspectorWidgetController");
        this.viewHelper = new ClockWidgetController(this);
        Host.shared.addOrientationListener(this.settingsListener);
	}

    /**
     * Binds the root tap to the open-app intent, lets the clock helper bind its own views, points
     * the configuration button at the configuration activity and binds the refresh button, then
     * returns the same views object.
     */
    private RemoteViews attachClickHandlers(RemoteViews views) {
        // main click handler
        PendingIntent pendingIntent = createOpenPendingIntent();
        views.setOnClickPendingIntent(R.id.root, pendingIntent);
        
        viewHelper.bindClock(views);
        
        // open widget configuration screen button

        int requestCode = nextRequestCode();
        Intent intent = createAppIntent(InspectorWidgetConfigurationActivity.class);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras
        // instead of keeping the old ones.
        pendingIntent = PendingIntents.getActivity2(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);

        bindRefreshButton(views);

		return views;
	}
	
	private RemoteViews buildRemoteViews(int width, int height) {
        int sdk = Build.VERSION.SDK_INT;
        // On SDK 31 and later the corner radius is taken off the width before the width is used to
        // fit the temperature text.
        if (sdk >= 31 && width > 0) {
            // subtract the system widget corner radius
            width -= context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
        }
        int layoutId = R.layout.inspector_widget_layout;
        int heightDp = DimenUtils2.pxToDp(context, height);
        // 145dp is the cutoff for the tall layouts, for the wider temperature slot and for the
        // higher line-4 threshold below.
        boolean tall = heightDp >= 145;
        RemoteViews views;
        if (height > 0) {
            boolean bold = getViewTheme().getBoldFont();
            if (bold) {
                layoutId = R.layout.inspector_widget_layout_bold;
            }
            // Device theme overrides bold, both here and in the tall branch; for example, bold
            // with device theme at 150dp ends on inspector_widget_layout_145_device_theme.
            boolean theme = getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE;
            if (theme) {
                layoutId = R.layout.inspector_widget_layout;
            }
            if (tall) {
                layoutId = R.layout.inspector_widget_layout_145;
                if (bold) {
                    layoutId = R.layout.inspector_widget_layout_145_bold;
                }
                if (theme) {
                    layoutId = R.layout.inspector_widget_layout_145_device_theme;
                }
            }
            views = new RemoteViews(context.getPackageName(), layoutId);
            if (sdk >= 31 && width > 0) {
                Resources resources = context.getResources();
                int radius = resources.getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
                // Both containers get half the corner radius as margin, and the buttons get one
                // and a half times that at the top; a 16px radius gives 8px margins and a 12px top
                // margin.
                float margin = radius / 2f;
                RemoteViewUtils.setViewMargins(views, R.id.container, margin);
                RemoteViewUtils.setViewMargins(views, R.id.buttons_container, margin);
                views.setViewLayoutMargin(R.id.buttons_container, RemoteViews.MARGIN_TOP, margin + margin / 2, 0);
            }

            boolean show4 = tall ? heightDp > 160: heightDp > 125;
            views.setViewVisibility(R.id.line4, show4 ? View.VISIBLE: View.GONE);
        } else {
            views = new RemoteViews(context.getPackageName(), layoutId);
        }

		// With the device theme the layout keeps its own background.
		if (getViewTheme().getTheme() != WidgetInfos.Theme.THEME_DEVICE) {
			WidgetBinder.bindBackground(views, R.id.widget_background, getViewTheme(), locationHolder.isCustomLocation());
		}

        String locationId = locationHolder.getLocation().getResolvedIdFn();
        
        LocationInfo info = LocationCache.findInfo(locationId);
        // A null return makes updateViews skip the push and makes createRemoteViews drop every
        // size.
        if (info == null) {
            Logger.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
            
		MomentModel moment = locationHolder.getMonitor();
		WeatherState weather = moment.getMomentWeather();

		setRemoteText(views, R.id.location_name, info.getDisplayName());

        String temperature = WeatherFormatter.formatAirTemperature(weather, false, false);
        setRemoteText(views, R.id.temperature, temperature);

        if (height > 0) {
            // Fits the temperature text into a box 56dp high and a share of the width (a third, or
            // 0.4 when tall), then applies the text size and vertical padding that the layouter
            // returns.
            TextLayouter layouter = new TextLayouter(context);
            int maxHeight = DimenUtils2.dpToPx(context, 56);
            int defaultPadding = Math.round(DimenUtils2.dpToPxFloat(context, 7.5f));
            int horizontalPadding = DimenUtils2.dpToPx(context, 2);
            float maxWidthFacor;
            if (tall) {
                maxWidthFacor = 0.4f;
                defaultPadding = DimenUtils2.dpToPx(context, 3);
                horizontalPadding = DimenUtils2.dpToPx(context, 4);
            } else {
                maxWidthFacor = 0.33333334f;
            }
            // At a density of 2, a short widget 300px wide gives round(100.0) = 100 minus 2 × 4px
            // padding = 92px; a result below zero is clamped to 0.
            int maxWidth = Math.round(maxWidthFacor * width) - 2 * horizontalPadding;
            if (maxWidth < 0) {
                maxWidth = 0;
            }
            String text = temperature;
            TextLayoutResult result = layouter.layout(maxWidth, maxHeight, text, defaultPadding);
            RemoteViewUtils.setTextSizePx(views, R.id.temperature, result.textSizePx);
            views.setViewPadding(R.id.temperature, 0, result.paddingTop, 0, result.paddingBottom);
        }

		WidgetBinder.bindWeatherIcon(views, R.id.weather_icon, getViewTheme().resolveIconSet(context), locationHolder.getMonitor());

		String wind_speed = WeatherFormatter.formatWindSpeed(weather);

        DebugFlags debugFlags = DebugFlags.instance;

        setRemoteText(views, R.id.wind_speed, wind_speed);
		String wind_direction = WeatherFormatter.formatWindDirection(weather);

		setRemoteText(views, R.id.wind_direction, wind_direction);
		setRemoteText(views, R.id.description, WeatherFormatter.formatDescription(weather));
		addPressureText(views, R.id.pressure);
		
       String feelsLikeText = WeatherFormatter.formatFeelsLike(weather);
        setRemoteText(views, R.id.feels_like, feelsLikeText);
        String humidityText = WeatherFormatter.formatHumidity(weather);
        setRemoteText(views, R.id.humidity, humidityText);
		setRemoteText(views, R.id.update_time, WeatherFormatter.formatObservationTime(weather, moment.getMoment().isLive()));

        String dewPoint = WeatherFormatter.formatDewPoint(weather);
        setRemoteText(views, R.id.dew_point, dewPoint);
        setRemoteText(views, R.id.sunrise, MomentSunTexts.sunriseText(moment));
        setRemoteText(views, R.id.sunset, MomentSunTexts.sunsetText(moment));

        // Control buttons change visibility only when this widget's info is found; otherwise the
        // layout's default stays.
        WidgetInfo state = getViewTheme().getWidgetInfo(getWidgetId());
        if (state != null) {
            RemoteViewUtils.setViewVisible(views, R.id.buttons_container, state.isShowControls());
        }

        WidgetBinder.bindRefreshing(views, getViewTheme(), refreshing);

        // The configuration view is hidden on SDK 31 and later and shown below that.
        RemoteViewUtils.setViewVisible(views, R.id.configuration, sdk >= 31 ? false: true);
		
		return attachClickHandlers(views);
	}

    /**
     * Rebuilds on every orientation callback, whatever the flag holds.
     */
    private void onSettingsChanged(boolean isChanged) {
        updateViews();
    }

    private void onWeatherChanged(Event event) {
        updateViews();
    }

    /**
     * When the changed moment belongs to this widget's fixed home id or its location id, the new
     * moment is copied into the monitor, which is marked changed and asked to revalidate; the
     * views are rebuilt in every case.
     */
    private void onLocationChanged(Event value) {
        MomentChangeEvent e = (MomentChangeEvent) value;
        if (DeviceUtils.equalsNullSafe(locationHolder.getLocation().getFixedHomeId(), e.momentId)
                || DeviceUtils.equalsNullSafe(locationHolder.getLocation().getId(), e.momentId)) {
            MomentModel moment = locationHolder.getMonitor();
            moment.getMoment().assign(e.moment);
            moment.markLocationChanged();
            moment.requestValidate();
        }

        updateViews();

    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        updateViews();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The app is launched only when the widget has a location holder, is enabled, and the
        // intent carries a non-null locationId extra; the value itself is only checked for
        // presence.
        if(locationHolder == null) {
            return;
        }
        if(!isWidgetEnabled()) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Without extras or a locationId the app is not launched.
        if (extras == null) return;
        String initialId = extras.getString("locationId");
        if (initialId == null) return;

        launchApp(null, null);
    }

    @Override
    public RemoteViews createRemoteViews() {
        boolean debugEnabled = Logger.enabled;
        Bundle widgetOptions = getWidgetOptions();
        WidgetSizes sizes = new WidgetSizes(widgetOptions);
        Resources resources = context.getResources();
        // Uses the portrait width and height in portrait and the landscape pair in any other
        // orientation.
        boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthInDp = portrait ? sizes.getPortraitWidth(): sizes.getLandscapeWidth();
        int heightInDp = portrait ? sizes.getPortraitHeight(): sizes.getLandscapeHeight();

        int width = DimenUtils2.dpToPx(context, widthInDp);
        int height = DimenUtils2.dpToPx(context, heightInDp);
        List<SizeF> sizesList = sizes.getSizes();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 31 && sizesList != null && !sizesList.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap<>();
            for(SizeF s: sizesList) {
                int sizeWidth = Math.round(DimenUtils2.dpToPxFloat(context, s.getWidth()));
                int sizeHeight = Math.round(DimenUtils2.dpToPxFloat(context, s.getHeight()));
                // buildRemoteViews can return null when the location is not cached; the update is
                // then skipped as a whole.
                RemoteViews views = buildRemoteViews(sizeWidth, sizeHeight);
                if (views == null) return null;
                // With the device theme, each sized view is placed inside an empty_layout parent,
                // and the parent goes into the map.
                boolean deviceTheme = getViewTheme().getTheme() == WidgetInfos.Theme.THEME_DEVICE;
                if (deviceTheme) {
                    RemoteViews parent = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                    parent.removeAllViews(R.id.empty_layout_root);
                    parent.addView(R.id.empty_layout_root, views);
                    views = parent;
                }
                map.put(s, views);
            }
            return SizedRemoteViews.create(map);

        } else {

            return buildRemoteViews(width, height);
        }
    }

    @Override
    protected void onStop() {
        viewHelper.release();
        viewHelper = null;
        locationHolder.getMonitor().getDeltaEvent().removeListener(this.weatherListener);
        Host host = Host.shared;
        host.getWidgetSelectionController().changeEvent.removeListener(this.locationListener);
        host.removeOrientationListener(settingsListener);
    }

	@Override
    protected void onStarted() {
		// The first render happens before the listeners are attached, so the widget shows the
		// current state before any change arrives.
		updateViews();

        locationHolder.getMonitor().getDeltaEvent().addListener(this.weatherListener);
        Host.shared.getWidgetSelectionController().changeEvent.addListener((locationListener));

        viewHelper.start();
    }
    
    @Override
    protected void updateViews() {
		// A null result leaves the widget's previous views in place.
		RemoteViews views = createRemoteViews();
        if (views == null) return;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.updateAppWidget(getWidgetId(), views);
    }

}
