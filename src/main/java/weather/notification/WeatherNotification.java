/*
 * Builds the content of an ongoing weather notification from a WeatherDataSource. The compact view
 * shows the weather icon, temperature, wind, feels-like, location name and precipitation chance.
 * When big content is enabled, the expanded view is the nested RadarLayer's forecast row and time
 * bar, with the compact view embedded in it. applyToBuilder is the entry point: it sets the
 * content, the small temperature icon, the big view and, after a version and store check, the
 * title, text and tap intent. The data source is read again on each call, while configureVisible
 * and bigContentEnabled are mutable state that change what later calls produce. Tap targets are
 * PendingIntents keyed by request code, fixed or derived from an item id, and FLAG_UPDATE_CURRENT
 * replaces the extras of an existing one with the same key.
 */
package weather.notification;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.util.ContextUtils;
import app.util.DimenUtils2;
import app.util.PendingIntents;

import app.location2.LocationInfo;
import yo.core.location.LocationManager;
import app.location2.Location3;

import app.weather2.WeatherFormatter;
import app.weather2.WeatherState;
import app.weather2.WeatherIconCodes;
import app.weather2.WeatherIconPicker;
import app.weather2.ConditionTranslator;

import app.debug.RainIntentFactory;

import app.host.Host;

import app.widget.forecast.ForecastStyle;
import app.widget.forecast.ForecastModel;

import app.settings2.NotificationOptions;
import app.notify.ThemeSpec;
import app.moment.MomentModel;
import app.store.StoreLauncher;
import app.time.TimeUtils;
import app.analytics.Logger;
import app.system.SystemContext;
import app.locale.LocaleManager;
import app.core.UnitSystemManager;
import app.core.UnitSystem;
import app.core.UnitConverter;
import app.core.UnitSymbols;

import app.model.StoreConfig;
import app.model.StoreType;
import display.ScreenSize;
import platform.AppContext;
import debug.DebugFlags;
import app.time2.NameHashes;
import weather3.Precipitation;
import weather3.WindData;
import weather3.WindDirection;
import widget2.RemoteViewUtils;
import app.res.BoolRes;
import res.DimenRes;

import app.locale.DateNames;
import app.time.Moment;
import app.weather.ForecastWeather;
import app.weather2.WeatherPeriod;
import forecast2.ForecastCell2;
import forecast2.LiveDayCell;
import yo.app.R;
import yo.core.options.GeneralOptions;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.mp.model.YoModel;

public class WeatherNotification {
    /**
     * Builds the expanded forecast views; the constructor sets its item width and column count,
     * and setLayoutWidth and setSelectedItemId change them later.
     */
    private RadarLayer notifier;
    /**
     * Read afresh on every render, so the views follow its current moment and landscape.
     */
    protected WeatherDataSource dataSource;
    private final Context context;
    /**
     * Theme colors chosen in the constructor from the theme option; each of its nullable colors is
     * applied only when it is non-null.
     */
    private final ThemeSpec palette;
    /**
     * Shows the configure button before Android 12; embedDetailLayout turns it on only for the
     * embedded copy and then resets it to false.
     */
    private boolean configureVisible;
    /**
     * When set, applyToBuilder uses the forecast views with the compact view embedded as the big
     * content.
     */
    private boolean bigContentEnabled;

    public WeatherNotification(Context context, WeatherDataSource dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        palette = ThemeSpec.of(NotificationOptions.theme);

        ForecastStyle forecastStyle = new ForecastStyle() {

            @Override
            public PendingIntent createPendingIntent(int itemId, boolean defaultAction, LocationInfo info, long momentMillis) {
                // RadarLayer passes the cell's selected flag as defaultAction, so tapping the
                // already selected day opens it, while tapping another day only broadcasts its
                // selection.
                if (defaultAction) {
                    // The free version opens the store instead of the forecast
                    if (isFreeVersion()) {
                        return getStorePendingIntent(context);
                    }
                    return WeatherNotification.this.createForecastIntent(momentMillis, getItemRequestCode(itemId));
                }
                // The selection broadcast stays within this package and carries the item id,
                // location id and formatted date; request code itemId + 1 gives each day its own
                // PendingIntent and extras.
                Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
                intent.setPackage(context.getPackageName());
                intent.putExtra("locationId", dataSource.getLandscape().getId());
                intent.putExtra("extra_item_id", itemId);
                intent.putExtra("date", TimeUtils.formatDate(momentMillis));
                return PendingIntents.getBroadcast2(context, getItemRequestCode(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            public PendingIntent getStorePendingIntent(Context context) {
                // Fixed request code 31 keeps this store intent apart from the item-derived codes.
                return PendingIntents.getActivity2(context, 31, StoreLauncher.getStoreIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT);
            }


        };

        // Time-bar taps go to createItemIntent, which opens the location at the tapped time.
        ForecastModel model = (itemId, defaultAction, info, momentMillis) -> {
            return createItemIntent(itemId, defaultAction, info, momentMillis);

        };

        // The cell config must exist before RadarLayer is built, because its constructor copies
        // layouts and colors from it into the time bar's style.
        LocationMonitorListener cellConfig = createCellConfig();

        notifier = new RadarLayer(context, dataSource.getLandscape(), dataSource.getRadarSource(), cellConfig, forecastStyle, model);
        notifier.setFreeVersion(isFreeVersion());
        // The screen width is treated as dp: 400 becomes dpToPx(400); on a large screen 800
        // becomes dpToPx(440), which is 55%; on Android 12 and later two 48dp insets are then
        // subtracted.
        int width = ScreenSize.getWidth(context);
        width = DimenUtils2.dpToPx(context, context.getResources().getBoolean(R.bool.large_screen) ? Math.round(width * 0.55f) : width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            width -= DimenUtils2.dpToPx(context, 48) * 2;
        }
        notifier.setItemWidth(width);
        // At most eight day cells; RadarLayer's fitCount shows fewer when the width holds fewer.
        notifier.setColumnCount(8);

    }

    /**
     * Static package-level accessor to a private member, taking the instance explicitly.
     */
    static Context contextOf(WeatherNotification weatherNotification) {
        return weatherNotification.context;
    }

    static PendingIntent forecastIntentOf(WeatherNotification weatherNotification, long momentMillis, int itemId) {
        return weatherNotification.createForecastIntent(momentMillis, itemId);
    }

    static boolean isFreeVersionOf(WeatherNotification weatherNotification) {
        return weatherNotification.isFreeVersion();
    }

    /**
     * Opens the app with the location-permission action; the permission row, the enable button and
     * the permission override in applyToBuilder all use it.
     */
    private PendingIntent createPermissionIntent() {
        Intent intent = RainIntentFactory.createIntent(context);
        intent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
        return PendingIntents.getActivity2(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Plain app launch, used for taps on the current-weather area and on the notification itself.
     */
    private PendingIntent createAppIntent() {
        Intent intent = RainIntentFactory.createIntent(context);

        return PendingIntents.getActivity2(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the location's forecast for the day of momentMillis; the caller passes the request
     * code, which is itemId + 1 for day cells.
     */
    private PendingIntent createForecastIntent(long momentMillis, int requestCode) {
        String locationId = dataSource.getLandscape().getId();
        String dayString = TimeUtils.formatDate(momentMillis);
        Intent intent = RainIntentFactory.createLocationIntent(context, locationId, dayString, null);

        return PendingIntents.getActivity2(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast asking for a refresh; it is attached only to the refresh image shown in debug
     * builds.
     */
    private PendingIntent createUpdateIntent() {
        String action = "yo.notification.UPDATE";
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntents.getBroadcast2(context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Splits 360 degrees into 16 sectors of 22.5 degrees each. For example, 100 degrees gives
     * narrow_4. A value of exactly 360 wraps to narrow_0.
     */
    private String getIconName(float direction) {
        int value = (int) (direction * 16 / 360) % 16;
        return "narrow" + "_" + value;
    }

    /**
     * RadarLayer's constructor reads these values and getRemoteViews reads them again; layouts and
     * flags are fixed, while the colors come from the theme spec.
     */
    private LocationMonitorListener createCellConfig() {
        LocationMonitorListener cellConfig = new LocationMonitorListener();
        cellConfig.showHeader = true;
        cellConfig.timeCellLayout = R.layout.forecast_notification_time_cell;
        cellConfig.liveDayCellLayout = R.layout.forecast_live_day_cell_layout;
        cellConfig.dayCellLayout = R.layout.forecast_day_cell_layout;
        cellConfig.showLabels = false;
        cellConfig.layout = R.layout.forecast_notification_layout;
        cellConfig.useCellIcons = true;

        // The selected cell's background is the forecast accent with its alpha byte forced to
        // fully opaque.
        cellConfig.tint = 0xff000000 | RadarLayer.opaqueMask;
        cellConfig.colorAttribute = "color";

        String theme = NotificationOptions.theme;
        ThemeSpec spec = ThemeSpec.of(theme);
        cellConfig.backgroundColor = spec.backgroundColor;
        cellConfig.accentColor = spec.accentColor;
        // Every branch sets the same text color; the night theme differs only in selecting the
        // colorBright icon set.
        switch (theme) {
            case "day":
                cellConfig.textColor = -10122588;
                break;
            case "night":
                cellConfig.textColor = -10122588;
                cellConfig.colorAttribute = "colorBright";
                break;
            default:
                cellConfig.textColor = -10122588;
                break;
        }
        return cellConfig;
    }

    /**
     * True only on Android 11 and later, when background location is not granted and the location
     * is #home, provided geolocation is enabled or home is not fixed. It drives the permission row
     * in the views and the title, text and intent override in applyToBuilder.
     */
    private boolean needsBackgroundPermission() {
        DebugFlags flags = DebugFlags.INSTANCE;
        LocationManager locationManager = Host.shared.getModel().getLocationManager();
        String id = this.dataSource.getLandscape().getId();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && "#home".equals(id) && (locationManager.isGeoLocationEnabled() || !locationManager.hasFixedHome());
    }

    private boolean isFreeVersion() {
        return YoModel.INSTANCE.getLicenseManager().isFree();
    }

    /**
     * Time-bar tap: opens the location at the tapped time with request code itemId + 20, kept
     * apart from the day cells' itemId + 1.
     */
    private PendingIntent createItemIntent(int itemId, boolean defaultAction, LocationInfo info, long momentMillis) {
        String timeString = TimeUtils.formatTimeHm(momentMillis);
        String locationId = this.dataSource.getLandscape().getId();
        Intent intent = RainIntentFactory.createLocationIntent(this.context, locationId, null, timeString);
        putLocationExtras(intent, info, momentMillis);
        return PendingIntents.getActivity2(this.context, getActionRequestCode(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void embedDetailLayout(RemoteViews remoteViews) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setViewLayoutMarginDimen(R.id.forecast_row1, 1, DimenRes.forecastRowMargin);
        }
        // The compact view is filled into a fresh layout and swapped into the forecast's
        // current-weather section; removeAllViews first leaves it as the only child.
        RemoteViews detailViews = new RemoteViews(this.context.getPackageName(), R.layout.notification_layout);
        // The configure button shows only in this embedded copy; resetting the flag afterwards
        // keeps later compact views from showing it.
        this.setConfigureVisible(true);
        this.fillNotificationViews(detailViews);
        remoteViews.removeAllViews(R.id.current_weather_section);
        remoteViews.addView(R.id.current_weather_section, detailViews);
        this.setConfigureVisible(false);
    }

    protected void fillNotificationViews(RemoteViews views) {
        // Every field comes from the moment's weather; values are hidden or replaced when it has
        // no data or hasAlertsFlag() is set.
        MomentModel momentModel = this.dataSource.getMoment();
        WeatherState weather = momentModel.getMomentWeather();
        int iconCode = new WeatherIconPicker().iconCodeFor(weather, momentModel.isNight());
        // Icon code -1 falls back to the app icon name. Both -1 and the unsupported code hide the
        // icon with INVISIBLE, which keeps its space in the layout.
        final String iconName = iconCode != -1 ? "weather_icons_color_large_" + getIconSuffix(iconCode) : "ic_yowindow";
        final boolean largeIcon = iconCode != WeatherIconCodes.INSTANCE.getUnsupported() && iconCode != -1;
        final int iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        views.setImageViewResource(R.id.weather_icon, iconResId);
        views.setViewVisibility(R.id.weather_icon, largeIcon ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.weather_icon_background, largeIcon ? View.VISIBLE : View.INVISIBLE);
        Precipitation pre = weather.sky.getPrecipitation();
        float probability = pre.getProbability();
        // The chance shows only when there is precipitation and the probability is a number; a
        // probability of 0.35 rounds to 35%.
        final boolean precipitationGiven = pre.isAnyPrecipitation() && !Float.isNaN(probability);
        views.setViewVisibility(R.id.precipitation_chance, precipitationGiven ? View.VISIBLE : View.GONE);
        if (precipitationGiven) {
            views.setTextViewText(R.id.precipitation_chance, Math.round(probability * 100) + "%");
            Integer fgColor = palette.foregroundColor;
            if (fgColor != null) {
                views.setTextColor(R.id.precipitation_chance, fgColor);
            }
        }
        Location3 landscape = this.dataSource.getLandscape();
        String id = landscape.getId();
        // A landscape without an id shows ? as its name.
        String locationName = id != null ? landscape.getLocationInfo().getName() : "?";
        final String themeId = palette.themeId;
        int textColor;
        if (themeId.equals("day")) {
            textColor = 0xCC000000;
        } else if (themeId.equals("default")) {
            boolean largeScreen = context.getResources().getBoolean(BoolRes.largeScreen);
            textColor = ContextUtils.obtainThemeAttributes(AppContext.INSTANCE.getContext(), R.style.NotificationText,
                    new int[]{android.R.attr.textColor}).getAccentColor();
            if (textColor == 0) {
                textColor = 0xCCFFFFFF;
            }
        } else {
            textColor = 0xCCFFFFFF;
        }
        int alpha = Color.alpha(textColor);
        // The arrow needs a numeric, non-variable direction; a variable wind still gets its wind
        // text but no arrow.
        final boolean windGiven = weather.hasData && !weather.hasAlertsFlag() && !Float.isNaN(weather.wind.getDirection().getValue()) && !weather.wind.getDirection().getVariable();
        if (windGiven) {
            String windArrowName = getIconName(weather.wind.getDirection().getValue());
            int windArrowResourceId = context.getResources().getIdentifier(windArrowName, "drawable", context.getPackageName());
            views.setImageViewResource(R.id.wind_arrow, windArrowResourceId);
        }
        views.setViewVisibility(R.id.wind_arrow, windGiven ? View.VISIBLE : View.GONE);
        // Top line: the wind text, two spaces, then the location name; with no wind text only the
        // name is shown.
        String windText = (weather.hasData && !weather.hasAlertsFlag()) ? getWindText(weather) : "";
        if (windText == null) {
            windText = "";
        }
        if (!TextUtils.isEmpty(windText)) {
            windText += "  ";
        }
        windText += locationName;
        String feelsLikeText = (weather.hasData && !weather.hasAlertsFlag() ? WeatherFormatter.formatFeelsLike(weather) : "");
        if (feelsLikeText == null) {
            feelsLikeText = "";
        }
        // With no data on a device that is not ready, the bottom line reads No connection instead
        // of feels-like.
        if (!weather.hasData && !SystemContext.getInstance().isDeviceReady()) {
            feelsLikeText = LocaleManager.getString("No connection");
        }
        int top_id = R.id.top;
        views.setTextViewText(top_id, windText);
        Integer fgColor = palette.foregroundColor;
        if (fgColor != null) {
            views.setTextColor(top_id, fgColor);
        }
        int bottom_id = R.id.bottom;
        views.setTextViewText(bottom_id, feelsLikeText);
        Integer accentColor = palette.accentColor;
        if (accentColor != null) {
            views.setTextColor(bottom_id, accentColor);
        }

        String temperatureText = WeatherFormatter.formatAirTemperature(weather, false, true);
        // An unknown temperature is shown as ? with a space on each side.
        if ("?".equals(temperatureText)) {
            temperatureText = " ? ";
        }
        views.setTextViewText(R.id.temperature, temperatureText);
        // The configure button and its settings shortcut (request code 30) exist only before
        // Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            views.setViewVisibility(R.id.configure, configureVisible ? View.VISIBLE : View.GONE);
            RemoteViewUtils.setViewColorFilter(views, R.id.configure_iv, ContextCompat.getColor(context, R.color.weather_notification_lock_color));
            Intent launchIntent = new Intent(context, NotificationSettingsActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntents.getActivity2(context, 30, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.configure, pi);
        }
        Integer color = palette.backgroundColor;
        if (color != null) {
            RemoteViewUtils.setViewBackgroundColor(views, R.id.notification_layout, color);
        }
        // Controls the permission row; on Android 12 and later the current-weather block also gets
        // a margin while the row is visible, and none otherwise.
        boolean needsBackgroundPermission = this.needsBackgroundPermission();
        final boolean debug = Host.debugBuild;
        views.setViewVisibility(R.id.no_geo_location_access, needsBackgroundPermission ? View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int margin = needsBackgroundPermission ? context.getResources().getDimensionPixelSize(DimenRes.currentWeatherMargin) : 0;
            views.setViewLayoutMargin(R.id.current_weather, 1, margin, 0);
        }
        if (needsBackgroundPermission) {
            // Debug builds replace the enable button with a tinted refresh image that broadcasts
            // the update action.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                views.setViewVisibility(R.id.enable_button, debug ? View.GONE : View.VISIBLE);
                if (!debug) {
                    views.setTextViewText(R.id.enable_button, LocaleManager.getString("Change"));
                    views.setOnClickPendingIntent(R.id.enable_button, createPermissionIntent());
                }
            }
            views.setViewVisibility(R.id.refresh_image, debug ? View.VISIBLE : View.GONE);
            if (debug) {
                views.setOnClickPendingIntent(R.id.refresh_image, createUpdateIntent());
                final int tintColor = 0xFF117EB1;
                RemoteViewUtils.setViewColorFilter(views, R.id.refresh_image, tintColor);
            }
            views.setOnClickPendingIntent(R.id.no_geo_location_access, createPermissionIntent());
            views.setTextViewText(R.id.geo_location_error_txt, LocaleManager.getString("Location permission required"));
            views.setTextViewText(R.id.geo_location_setup_text, LocaleManager.getString("Tap to setup"));
            Integer fgColor2 = palette.foregroundColor;
            if (fgColor2 != null) {
                views.setTextColor(R.id.geo_location_error_txt, fgColor2);
            }
            Integer accentColor2 = palette.accentColor;
            if (accentColor2 != null) {
                views.setTextColor(R.id.geo_location_setup_text, accentColor2);
            }
        }
        PendingIntent intent = createAppIntent();
        views.setOnClickPendingIntent(R.id.current_weather, intent);

    }

    public void applyToBuilder(NotificationCompat.Builder builder) {
        // Read first and checked at the end to decide whether the title, text and intent are set.
        int installVersionCode = GeneralOptions.instance.getInstallVersionCodeValue();
        // The compact content is built before embedDetailLayout runs, while configureVisible is
        // still false.
        builder.setContent(createRemoteViews());
        int iconId = getIconResId();
        builder.setSmallIcon(iconId);
        // Big content is the forecast with the compact view embedded; otherwise, on Android 7 and
        // later, it is a second copy of the compact view.
        if (bigContentEnabled) {
            RemoteViews remoteViews = notifier.getRemoteViews();
            embedDetailLayout(remoteViews);
            builder.setCustomBigContentView(remoteViews);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(createRemoteViews());
        }

        WeatherState weather = this.dataSource.getMoment().getMomentWeather();
        String weatherText;
        Location3 location = this.dataSource.getLandscape();
        String locationName = location.getId() != null ? location.getLocationInfo().getName() : "";

        // Example: wind w, feels-like f and name n give "Wind w f n"; without feels-like the text
        // is "Wind w n"; without usable data it is only the name.
        if (weather.hasData && !weather.hasAlertsFlag()) {
            String windText = getWindText(weather);
            if (weather.feelsLike.isPresent()) {
                weatherText = WeatherFormatter.formatFeelsLike(weather);
                weatherText += " " + locationName;
            } else {
                weatherText = locationName;
            }
            if (windText != null) {
                windText = LocaleManager.getString("Wind") + " " + windText;
                weatherText = windText + " " + weatherText;
            }
        } else {
            weatherText = locationName;

        }

        // The title is the translated sky description, or ? when there is no usable data.
        String summaryText = (weather.hasData && !weather.hasAlertsFlag()) ? ConditionTranslator.translate(weather.sky.getDescription().getValue()) : "?";
        PendingIntent intent = createAppIntent();
        // A missing permission overrides the title, text and tap target with the setup prompt.
        if (needsBackgroundPermission()) {
            summaryText = LocaleManager.getString("Tap to setup");
            weatherText = LocaleManager.getString("Location permission required");
            intent = createPermissionIntent();
        }
        // The title, text and content intent are set only at or above an install version code
        // threshold and for store types other than the excluded one.
        if (installVersionCode >= 783 && StoreConfig.store != StoreType.HUAWEI) {
            builder.setContentTitle(summaryText);
            builder.setContentText(weatherText);
            builder.setContentIntent(intent);
        }

    }


    public RemoteViews createRemoteViews() {
        // Wraps notification_layout in the standard layout's container; clearing the container
        // first leaves a single child.
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.standard_notification_layout);
        RemoteViews customViews = new RemoteViews(this.context.getPackageName(), R.layout.notification_layout);
        fillNotificationViews(customViews);
        remoteViews.removeAllViews(R.id.notification_container);
        remoteViews.addView(R.id.notification_container, customViews);
        return remoteViews;
    }

    /**
     * @return icon name according to weather temperature
     */
    protected String getTemperatureIconName() {
        MomentModel momentModel = this.dataSource.getMoment();
        WeatherState weather = momentModel.getMomentWeather();
        float temperature = getTemperature();
        // When the alerts flag is set, the temperature is logged and hidden, so the transparent
        // icon is used.
        if (weather.hasAlertsFlag()) {
            Logger.warn("OngoingNotification.weather.isExpired, temperature hidden. updateTime.local=" + TimeUtils.formatTimeHm(
                    TimeUtils.toLocal(weather.updateTime.getTime(), momentModel.getLocation().getLocationInfo().getTimeZone())));
            temperature = Float.NaN;
        }
        String iconName = "ic_yowindow_transparent";
        // The temperature is clamped to -60..130 and rounded: 21.6 gives t22, -3.4 gives t_3, 140
        // gives t130, and Math.round(-3.5) = -3 gives t_3.
        if (!Float.isNaN(temperature)) {
            int iconTemp;
            if (temperature >= 0.0f) {
                if (temperature > 130.0f) {
                    iconTemp = 130;
                } else {
                    iconTemp = Math.round(temperature);
                }
            } else if (temperature < -60.0f) {
                iconTemp = -60;
            } else {
                iconTemp = Math.round(temperature);
            }
            if (iconTemp >= 0) {
                iconName = "t" + Integer.toString(iconTemp);
            } else {
                iconName = "t_" + Integer.toString(Math.abs(iconTemp));
            }
        }
        return iconName;
    }

    Float getTemperature() {
        // Converts the stored value from the temperature unit of the cwf unit system into the
        // current system's temperature unit.
        WeatherState weather = this.dataSource.getMoment().getMomentWeather();
        float temperature = weather.temperature.getValue();
        String noWindUnits = "cwf";
        UnitSystem noWindSpec = UnitSystemManager.findSystem(noWindUnits);
        String currentUnit = UnitSystemManager.currentSystem().getUnit("temperature");
        String sourceUnit = noWindSpec.getUnit("temperature");
        return UnitConverter.INSTANCE.convert(sourceUnit, currentUnit, temperature);
    }

    /**
     * @param weather weather
     * @return wind description or null if not defined
     */
    protected String getWindText(WeatherState weather) {
        String windText;
        WindData wind = weather.wind;
        float speed = wind.getSpeed().getValue();
        // Example: formatted speed 5 and gust 8 give "5-8", then the unit postfix and the compass
        // point in parentheses. A gust within 0.01 of the speed is left out, and a variable
        // direction appends Variable instead. A NaN speed gives null.
        if (!Float.isNaN(speed)) {
            windText = UnitSystemManager.formatAspect("wind_speed", Math.abs(speed), false);
            float gust = wind.getGusts().getValue();
            if (!Float.isNaN(gust) && Math.abs((double) (Math.abs(speed) - Math.abs(gust))) > 0.01d) {
                windText = windText + "-" + UnitSystemManager.formatAspect("wind_speed", Math.abs(gust), false);
            }
            windText = windText + " " + UnitSymbols.getPostfix(UnitSystemManager.currentSystem().getUnit("wind_speed"));
            WindDirection direction = wind.getDirection();
            if (direction.getVariable()) {
                windText += " " + LocaleManager.getString("Variable");
            } else {
                float value = direction.getValue();
                if (!Float.isNaN(value)) {
                    windText = windText + " (" + WeatherFormatter.compassDirection(value, true, false) + ")";
                }
            }
        } else {
            windText = null;
        }
        return windText;
    }

    /**
     * Day cells' request codes: items 0 to 7 give 1 to 8.
     */
    protected int getItemRequestCode(int itemId) {
        return itemId + 1;
    }

    /**
     * Resolves the name from getTemperatureIconName to a drawable id; getIdentifier returns 0 when
     * no drawable has that name.
     */
    public int getIconResId() {
        String iconName = getTemperatureIconName();
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Time cells' request codes: items 0 to 7 give 20 to 27, apart from the day cells' codes and
     * the fixed codes 30, 31 and 42.
     */
    protected int getActionRequestCode(int itemId) {
        return itemId + 20;
    }

    public void setConfigureVisible(boolean configureVisible) {
        this.configureVisible = configureVisible;
    }

    public void setBigContentEnabled(boolean enabled) {
        this.bigContentEnabled = enabled;
    }

    /**
     * Replaces the width computed in the constructor for both the day row and the time bar.
     */
    public void setLayoutWidth(int value) {
        this.notifier.setWidth(value);
    }

    /**
     * The forecast day the user selected (NotificationController's item id): highlighted in the
     * forecast rows.
     */
    public void setSelectedItemId(int itemId) {
        this.notifier.setSelectedItemId(itemId);
    }

    /**
     * The suffix of the large weather icon drawables: the icon code.
     */
    private static String getIconSuffix(int iconCode) {
        return Integer.toString(iconCode);
    }

    /**
     * A zero moment, as the live day cell passes, adds no time extra.
     */
    protected void putLocationExtras(Intent intent, LocationInfo info, long momentMillis) {
        intent.putExtra("locationId", this.dataSource.getLandscape().getId());
        if (momentMillis != 0) {
            String timeString = TimeUtils.formatTimeHm(momentMillis);
            intent.putExtra("time", timeString);
        }
    }

    /**
     * The notification's expanded forecast, built anew as RemoteViews (cellConfig.layout) on each
     * getRemoteViews(): the row of days led by the live day (forecast_row1, at most columnCount
     * cells, as many as the width holds and the forecast reaches) and the time bar of the
     * timeline's day (TimeBarWidget, in timeBar_row). The selected day (setSelectedItemId: the
     * day the user tapped) is highlighted with cellConfig.tint; a tap on it opens its forecast
     * (dayIntents' default action), a tap on another day selects it. Time cells open the app at
     * their time (timeIntents); in the free version the time bar shows the full version offer.
     */
    static class RadarLayer {
        /**
         * The selection's background, as RGB: the forecast accent.
         */
        static final int opaqueMask = WidgetColors.forecastAccent;

        private final Context context;
        private final Location3 location;
        private final LocationMonitorListener cellConfig;
        private final ForecastStyle dayIntents;
        private final TimeBarWidget timeBar;
        private final WeatherIconPicker iconPicker = new WeatherIconPicker();
        private int width;
        private int columnCount = 8;
        /**
         * Index of the highlighted day cell; setSelectedItemId keeps it non-negative.
         */
        private int selectedDay;

        RadarLayer(Context context, Location3 location, Moment timeline, LocationMonitorListener cellConfig, ForecastStyle dayIntents, ForecastModel timeIntents) {
            this.context = context;
            this.location = location;
            this.cellConfig = cellConfig;
            this.dayIntents = dayIntents;
            // The time bar's style mirrors the cell config; its current-time color falls back to
            // the text color when there is no accent.
            WidgetStyle style = new WidgetStyle();
            style.rowLayoutId = cellConfig.timeCellLayout;
            style.textColor = cellConfig.textColor;
            style.backgroundColor = cellConfig.backgroundColor;
            style.iconSet = cellConfig.colorAttribute;
            style.currentColor = cellConfig.accentColor != null ? cellConfig.accentColor : cellConfig.textColor;
            timeBar = new TimeBarWidget(context, timeline, location, style, timeIntents);
        }

        void setFreeVersion(boolean freeVersion) {
            // In the free version the time bar is limited.
            timeBar.setLimited(freeVersion);
        }

        /**
         * The width in px that the cells of a row share.
         */
        void setItemWidth(int width) {
            this.width = width;
            timeBar.setWidth(width);
        }

        void setWidth(int width) {
            setItemWidth(width);
        }

        void setColumnCount(int count) {
            this.columnCount = count;
        }

        /**
         * The selected day, 0 for today (the notification's item id).
         */
        void setSelectedItemId(int itemId) {
            // Negative ids clamp to 0, which selects today.
            this.selectedDay = Math.max(itemId, 0);
        }

        RemoteViews getRemoteViews() {
            RemoteViews views = new RemoteViews(context.getPackageName(), cellConfig.layout);
            Integer background = cellConfig.backgroundColor;
            if (background != null) {
                RemoteViewUtils.setViewBackgroundColor(views, R.id.forecast_notification_root, background);
            }
            // Clearing the row leaves only the cells added below.
            views.removeAllViews(R.id.forecast_row1);
            // Until the location's info is known there is nothing to show.
            LocationInfo info = location.getInfo();
            if (info != null) {
                addDayCells(views, info);
                timeBar.update(views);
            }
            return views;
        }

        /**
         * How many cells of minWidthRes fit the width, from 2 to columnCount (columnCount before the
         * width is known).
         */
        private int fitCount(int minWidthRes) {
            // Example: a width of 1000 with 120px cells gives 8; a width of 200 gives 1, which is
            // raised to 2. A zero cell dimension is treated as 1.
            if (width <= 0) {
                return columnCount;
            }
            int cellWidth = context.getResources().getDimensionPixelSize(minWidthRes);
            return Math.max(2, Math.min(columnCount, width / Math.max(cellWidth, 1)));
        }

        private String formatTemperature(float value) {
            String text = UnitSystemManager.formatAspect("temperature", value, false);
            if (!UnitSystemManager.currentSystem().showPlusSign()) {
                text = text + "\u00b0";
            }
            return text;
        }

        /**
         * Today shows the current weather; each later day its forecast at 15:00 local time, as long as
         * the forecast reaches it.
         */
        private void addDayCells(RemoteViews views, LocationInfo info) {
            float timeZone = info.getTimeZone();
            // Today is local midnight in the location's zone. Each cell is 15:00 (54000000 ms)
            // past it plus i days of 86400000 ms, so i = 2 is 15:00 two days ahead, converted to
            // UTC for the forecast lookup.
            long localNow = TimeUtils.getTimeWithOffset(timeZone);
            long today = TimeUtils.truncateToDay(localNow);
            String languageCode = LocaleManager.toLanguageCode(LocaleManager.getLocaleName());
            ForecastWeather forecast = location.locationLoader.getForecast();
            // The count comes from the width, but the loop stops at the first day with no forecast
            // period and drops all later days.
            int count = fitCount(R.dimen.forecast_cell_width);
            for (int i = 0; i < count; i++) {
                long cellTime = today + 54000000L + i * 86400000L;
                WeatherState weather;
                float temperature;
                if (i == 0) {
                    weather = location.locationLoader.getCurrentWeather().getWeatherData();
                    temperature = weather.temperature.getValue();
                } else {
                    WeatherPeriod period = forecast.getIntervalAt(TimeUtils.toUtc(cellTime, timeZone));
                    if (period == null) {
                        break;
                    }
                    weather = period.getData();
                    temperature = weather.temperature.getValue();
                }
                // Selection goes by index, so a selectedDay of 0 highlights the live cell.
                boolean selected = i == selectedDay;
                ForecastCell2 cell;
                if (i == 0) {
                    LiveDayCell live = new LiveDayCell();
                    live.setLayout(cellConfig.liveDayCellLayout);
                    live.setShowLocation(cellConfig.showHeader);
                    live.setShowDate(true);
                    live.setLocationName(info.getName());
                    live.setDateText(DateNames.formatDate(localNow, languageCode));
                    cell = live;
                } else {
                    cell = new ForecastCell2();
                    cell.setLayout(cellConfig.dayCellLayout);
                    cell.setDateText(cellConfig.showLabels ? DateNames.formatDate(cellTime, languageCode) : "");
                }
                cell.setDayName(info.formatDayName(cellTime));
                // A cell with no data, with the alerts flag set or with a NaN temperature shows ?
                // and hides its icon.
                boolean known = weather.hasData && !weather.hasAlertsFlag() && !Float.isNaN(temperature);
                cell.setTemperatureText(known ? formatTemperature(temperature) : "?");
                cell.setIconVisible(known && cellConfig.useCellIcons);
                cell.iconSet = cellConfig.colorAttribute;
                cell.iconCode = iconPicker.iconCodeForDisplay(weather, false);
                cell.textColor = cellConfig.textColor;
                Integer accent = cellConfig.accentColor;
                cell.setAccentColor(accent != null ? accent : cellConfig.textColor);
                cell.backgroundRes = R.drawable.widget_rect_background;
                cell.alpha = 0f;
                cell.setSelected(selected);
                cell.setSelectedBackgroundColor(0xff000000 | cellConfig.tint);
                // The live cell passes 0: its tap returns to the live moment.
                cell.setClickIntent(dayIntents.createPendingIntent(i, selected, info, i == 0 ? 0L : cellTime));
                views.addView(R.id.forecast_row1, cell.buildRemoteViews());
            }
        }
    }
}
