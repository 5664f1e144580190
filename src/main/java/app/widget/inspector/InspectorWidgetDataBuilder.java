/*
 * Turns a MomentModel's current weather and a WidgetStyle into a SmallInspectorWidget, and handles
 * taps that carry a location id. createWidgetData sets the theme flag, copies colors and alpha,
 * picks the background and fills in the icon, wind, feels-like and temperature texts. settings
 * must be assigned before that call, because each of those steps reads it. The dirty flag decides
 * whether the built model gets a click intent. onIntentReceived first tries to move the shared
 * widget selection to the tapped location, and opens the location in the app only when no sync
 * happened.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.device.info.DeviceUtils;
import app.host.Host;
import pelbevik.IconResources;
import yo.core.location.LocationManager;
import app.location2.Location3;
import app.locale.LocaleManager;
import app.core.UnitSymbols;
import app.core.UnitSystemManager;
import app.moment.MomentModel;
import app.system.SystemContext;
import app.time.Moment;
import app.weather2.WeatherFormatter;
import app.weather2.WeatherIconPicker;
import app.weather2.WeatherState;
import forecast2.WidgetModel;
import forecast2.CellLayoutSpec;
import forecast2.WidgetStyle;
import home.HomeViewModel;
import weather3.WindData;
import weather3.WindDirection;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetInfos;

public class InspectorWidgetDataBuilder {

    /**
     * Assigned by the caller; createWidgetData reads settings in every step.
     */
    public WidgetStyle settings;
    public CellLayoutSpec styleSettings;

    private boolean dirty;
    private Context context = SystemContext.getInstance().getAppContext();
    private final Location3 locationProvider;
    private final MomentModel weatherData;

    public InspectorWidgetDataBuilder(MomentModel weatherData, Location3 locationProvider) {
        this.locationProvider = locationProvider;
        this.weatherData = weatherData;
    }

    private int calculateTrendIndex(WeatherState state, boolean isAtNight) {
        WeatherIconPicker picker = new WeatherIconPicker();
        return picker.iconCodeForDisplay(state, isAtNight);
    }

    private void applyTheme(SmallInspectorWidget widget) {
        widget.lineColor = settings.lineColor;
        widget.alpha = settings.alpha;
    }

    /**
     * The weather icon, wind text and feels-like text are set only when the weather has data and
     * no alerts flag; otherwise those fields keep their defaults.
     */
    private void fillDetails(SmallInspectorWidget widget) {
        WeatherState weather = weatherData.getMomentWeather();
        if (weather.hasData && !weather.hasAlertsFlag()) {
            widget.showWeatherIcon = true;
        }
        widget.iconCode = settings.temperatureUnit;
        boolean isNight = weatherData.isNight();
        int trendVariant = calculateTrendIndex(weather, isNight);
        // The icon size is the base size from IconResources plus the code that the icon picker
        // returns for this weather and night state.
        widget.iconSize = IconResources.INSTANCE.getSize() + trendVariant;

        if (weather.hasData && !weather.hasAlertsFlag()) {
            String s = formatWind(weather);
            if (s != null) {
                widget.topText = LocaleManager.getString("Wind") + " " + s;
            }
        }

        if (weather.hasData && !weather.hasAlertsFlag()) {
            String feelsLikeText = WeatherFormatter.formatFeelsLike(weather);
            if (feelsLikeText != null) {
                widget.bottomText = feelsLikeText;
            }
        }
        widget.temperatureText = WeatherFormatter.formatAirTemperature(weather, false, true);

        // The update intent is built on every call but is attached only while dirty; when not
        // dirty, clickIntent stays null.
        PendingIntent intent = WidgetController.createUpdatePendingIntent(context, settings.cellCount, locationProvider.getLocationId(), 7);
        if (isDirty()) {
            widget.clickIntent = intent;
        }
    }

    private void fillBackground(SmallInspectorWidget widget) {
        widget.backgroundRes = settings.roundedEdges ? R.drawable.small_widget_top_rounded_background: R.drawable.small_widget_square_background;
        widget.fillColor = settings.fillColor;
    }

    /**
     * Returns null when the speed is NaN. For example, speed 5 with gusts 8 and a direction gives
     * "5-8 <unit> (<compass>)", and variable wind gives the localized "Variable" in place of the
     * compass part.
     */
    protected String formatWind(WeatherState state) {
        WindData wind = state.wind;
        float speed = wind.getSpeed().getValue();
        if (Float.isNaN(speed)) return null;
        String s = UnitSystemManager.formatAspect("wind_speed", Math.abs(speed), false);
        float gust = wind.getGusts().getValue();
        // Gusts are appended only when they are known and differ from the speed by more than 0.01
        // in absolute value.
        if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
            s += "-" + UnitSystemManager.formatAspect("wind_speed", Math.abs(gust), false);
        }

        String windUnit = UnitSystemManager.currentSystem().getUnit("wind_speed");
        s += " " + UnitSymbols.getPostfix(windUnit);

        WindDirection windDirection = wind.getDirection();
        boolean variableWind = windDirection.getVariable();

        if (variableWind) {
            s += " " + LocaleManager.getString("Variable");
        } else {
            float dirDegrees = windDirection.getValue();
            if (!Float.isNaN(dirDegrees)) {
                CharSequence dirStr = WeatherFormatter.compassDirection(dirDegrees, true, false);
                s += " (" + dirStr + ")";
            }
        }

        return s;
    }

    public WidgetModel createWidgetData() {
        SmallInspectorWidget widget = new SmallInspectorWidget();
        widget.useDeviceTheme = settings.theme == WidgetInfos.Theme.THEME_DEVICE;
        applyTheme(widget);
        fillBackground(widget);
        fillDetails(widget);
        return widget;
    }

    /**
     * Without a weather model or a locationId extra nothing happens; when syncLocation moved the
     * selection, opening the location is skipped.
     */
    public void onIntentReceived(Intent intent) {
        if (weatherData == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String initialId = extras.getString("locationId");
        if (initialId == null) return;

        if (syncLocation(initialId)) return;

        WidgetController.openLocation(context, locationProvider.getLocationId(), null, null);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Acts only while the host is paused. Because && binds tighter than ||, a sync happens when
     * the selection's moment differs from this moment, or when neither the current id nor its
     * resolved id equals initialId.
     */
    protected boolean syncLocation(String initialId) {
        Host host = Host.shared;
        if (!host.isPaused()) return false;

        HomeViewModel selectionController = host.getWidgetSelectionController();
        Moment moment = weatherData.getMoment();

        LocationManager locationManager = host.getModel().getLocationManager();
        String currentId = selectionController.getCurrentId();
        String destId = locationManager.resolveId(currentId);
        boolean sync = !selectionController.getMoment().equals(moment) || !DeviceUtils.equalsNullSafe(currentId, initialId) && !DeviceUtils.equalsNullSafe(destId, initialId);
        if (sync) {
            selectionController.updateMoment(initialId, moment);
            return true;
        }
        return false;
    }
}
