/*
 * Keeps an ongoing weather notification posted and current while the controller is started. start7
 * creates a NotificationMomentHolder and registers a broadcast receiver, Host screen and app
 * listeners, option and remote-config listeners and two DelayTimers, and switches on current and
 * forecast weather loading; stop2 cancels the notification and undoes these steps. Every model,
 * option, broadcast or timer change ends in refreshNotification, which builds the whole
 * notification again through WeatherNotification and posts it under the shared static
 * notificationId. postStubNotification posts a placeholder before any model exists, and invalidate
 * and rebuild let the owner swap the model. stop2 relies on a prior start7, since it reads the
 * model and timers that start7 creates.
 */
package weather.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.analytics.Analytics2;
import app.analytics.ErrorReporter;
import platform.AppContext;
import debug.DebugFlags;
import system.AppInfo;
import app.device.info.DeviceUtils;
import app.host.Host;
import app.location2.Location3;
import app.location2.LocationInfo;
import app.moment.MomentDelta;
import app.moment.MomentModel;
import app.system.Device;
import app.analytics.Logger;
import app.system.SystemContext;
import app.time.DelayTimer;
import app.time.Moment;
import app.time.TimeUtils;
import app.weather.CurrentWeather;
import app.weather.ForecastWeather;
import app.weather.LocationWeather;
import app.weather.WeatherUpdater;
import app.weather2.AppSettings;
import app.weather2.WeatherRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.core.event.DeltaEvent;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.event.SimpleEventListener;


import weather2.WeatherCacheLoadTask;

import yo.app.R;
import yo.core.options.GeneralOptions;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;

public class NotificationController {
    /**
     * Static, so cancelNotification2 and both posting methods share it across instances: it is set
     * after each notify and cleared after cancel.
     */
    public static boolean notificationShown = false;
    private static String tag = "OngoingNotificationController";
    /**
     * Computed once when the class loads, and used by every notify and cancel here, so each new
     * post replaces the previous notification.
     */
    public static int notificationId = computeNotificationId();
    private Context context = AppContext.getContext();
    /**
     * Guards start7 against registering everything twice; stop2 clears it again.
     */
    public Boolean started = false;
    /**
     * Created in start7 and disposed and nulled in stop2; the listeners below dereference it
     * without a null check.
     */
    private NotificationMomentHolder myMomentModel;
    private boolean updatePending = false;
    /**
     * Last notification posted, returned by start7 on repeat calls; null after stop2 or when
     * updateNotification returns null.
     */
    private Notification notification;
    /**
     * Forecast item shown as selected; set from the item-selected broadcast and reset to 0 when
     * the timeline goes back to live.
     */
    private int itemId = 0;
    /**
     * Created lazily by ensureChannel on API 26 and above; stays null on older versions.
     */
    private NotificationChannel channel;
    /**
     * One-minute timer whose ticks are only logged and checked for gaps.
     */
    private DelayTimer tickTimer;
    /**
     * Five-minute timer that puts the timeline back to live after a forecast item is picked.
     */
    private DelayTimer updateTimer;

    /**
     * Lets computeNotificationId log only on its first call.
     */
    private static boolean versionCodeLogged;

    /**
     * Compute notification id by adding integer representation of version code to some positive number.
     */
    private static int computeNotificationId() {
        long versionCode = AppInfo.getVersionCode();
        // Example: version code 120 gives id 150.
        int result = (int)versionCode + 30;
        // A negative version code falls back to 30, the id a version code of 0 would give.
        if (versionCode < 0) {
            result = 30;
        }
        if (!versionCodeLogged) {
            Logger.debug(tag, "buildNotificationId: vc=%d, nid=%d", versionCode, result);
            versionCodeLogged = true;
        }
        // Only strict debug builds report the invalid version code.
        if (DebugFlags.strict && versionCode < 0) {
            ErrorReporter.recordException(new IllegalStateException("Invalid version code - " + versionCode));
        }
        return result;
    }

    /**
     * Static, so any caller can cancel by the shared id without an instance; it also clears
     * notificationShown, whoever posted.
     */
    public static void cancelNotification2(Context context) {
        if (OngoingNotificationService.debug) {
            Logger.debug(tag, "cancelNotification()");
        }
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
        notificationShown = false;
    }

    /**
     * Registers the "prima" channel that every builder here posts to, with default importance and
     * no badge, sound or vibration, so the frequent reposts stay quiet.
     */
    private NotificationChannel createChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = context.getResources().getString(R.string.temperature_in_status_bar);
        NotificationChannel channel = new NotificationChannel("prima", name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setVibrationPattern(null);
        manager.createNotificationChannel(channel);
        return channel;
    }

    /** Set by invalidate(): the service builds the notification from a new model on its next start. */
    public boolean needsRebuild = false;

    /** The notification's model is out of date (an update request); see needsRebuild. */
    public void invalidate() {
        needsRebuild = true;
    }

    /** Releases the model and starts again with a new one. */
    public void rebuild() {
        // The flag is cleared before restarting; stop2 must release the model first, because
        // start7 throws while myMomentModel is still set.
        needsRebuild = false;
        stop2();
        start7();
    }

    public NotificationMomentHolder getModel() {
        // Null before start7 and after stop2.
        return myMomentModel;
    }

    public Notification postStubNotification() {
        // On API 26 and above the channel must exist before anything is posted to it.
        ensureChannel();
        if (OngoingNotificationService.debug) {
            Logger.debug(tag, "postInitialStubNotification()");
        }

        int version = Build.VERSION.SDK_INT;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "prima");
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setVisibility(-1); // hide on lock screen
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        if (version >= 26) {
            builder.setChannelId("prima");
        }
        builder.setContent(new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout));
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle("YoWindow");
        builder.setContentText("");
        Notification notification = builder.build();
        // Same id as the full notification, so the later refreshNotification post replaces this
        // stub in place.
        nm.notify(notificationId, notification);
        notificationShown = true;
        // Kept so a later start7 call returns it while the controller is already started.
        this.notification = notification;
        return notification;
    }

    /**
     * @return current notification instance (may be a stub).
     */
    public Notification start7() {
        // A repeat call returns the current notification instead of registering listeners a second
        // time.
        if (started) {
            return notification;
        }
        started = true;
        if (OngoingNotificationService.debug) {
            Logger.debug(tag, "start()");
        }

        // When the app failed to load, no model is built and null is returned.
        if (AppContext.getLoadFailedReason() != null) return null;

        // Invariant: a model exists only between start7 and stop2.
        if (myMomentModel != null) throw new RuntimeException("OngoingNotificationController already started");

        myMomentModel = new NotificationMomentHolder();

        Location3 model = myMomentModel.getModel();
        LocationWeather locationWeather = model.locationLoader;
        final CurrentWeather currentWeather = locationWeather.getCurrentWeather();
        final ForecastWeather forecastWeather = locationWeather.getForecast();

        MomentModel momentModel = myMomentModel.getMoment();

        // Custom actions plus the system block-state broadcasts, so the notification is posted
        // again when the user unblocks the app or its channel.
        IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        filter.addAction("yo.notification.UPDATE");
        filter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
        filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
        // On API 26 and above the receiver is registered with RECEIVER_NOT_EXPORTED; older
        // versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 26) context.registerReceiver(this.broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(this.broadcastReceiver, filter);
        // Screen on forces a prompt weather refresh, screen off applies the background delay, and
        // the Host app event rebuilds the notification.
        Host.screenOnEvent.addListener(this.onScreenOn);
        Host.screenOffEvent.addListener(this.onBackgroundDelayChange);
        Host.onFavoriteApp.addListener(this.onThemeChanged);

        // Selects the home location and fires a state change so the model starts loading its data.
        model.selectById("#home");
        model.fireStateChange();

        // Validation is requested before the delta listener is added; later moment changes then
        // reach onMomentChange.
        momentModel.requestValidate();
        momentModel.getDeltaEvent().add(this.onMomentChange);

        // Cache loading runs only when both DeviceUtils.verboseChecks and the remote flag are on.
        boolean tryCachedDownload = DeviceUtils.verboseChecks && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
        if (!DebugFlags.skipWeatherLoading) {
            // Two cache tasks, one for "current" and one for "forecast", both with geo lookup;
            // they are started and not kept.
            if (tryCachedDownload) {
                AppSettings settings = AppSettings.INSTANCE;
                WeatherRequest request = settings.createRequest(model.getRequestedId(), "current");
                WeatherCacheLoadTask t = new WeatherCacheLoadTask(request);
                t.setGeoLookupEnabled(true);
                t.start();
                request = settings.createRequest(model.getRequestedId(), "forecast");
                t = new WeatherCacheLoadTask(request);
                t.setGeoLookupEnabled(true);
                t.start();
            }

            // Example: aggressive download not allowed and the flag on gives false; the flag off
            // gives true either way.
            boolean downloadNonCachedForecastEnabled = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
            WeatherUpdater cache = currentWeather.getPresenter();
            // Current weather retries on the default intervals and the forecast on the extended
            // ones; both may be served from cache.
            cache.setRetryIntervals(WeatherUpdater.defaultIntervals);
            cache.allowCache = true;
            currentWeather.setVisible(downloadNonCachedForecastEnabled);
    
            cache = forecastWeather.getCache();
            cache.allowCache = true;
            cache.setRetryIntervals(WeatherUpdater.extendedIntervals);
            // The forecast loads only when downloads are enabled and the forecast option is on.
            forecastWeather.setActive(downloadNonCachedForecastEnabled && app.settings2.NotificationOptions.getEnableForecast());
        }

        // The channel has to exist before the first real post, which replaces any stub under the
        // same id.
        ensureChannel();
        refreshNotification();

        // Created here but not started; onForecastItemSelected starts it.
        updateTimer = new DelayTimer(5L * 60000, 1);
        updateTimer.getTickEvent().add(onResetToLive);

        YoModel.INSTANCE.getOptions().getOnChange().addListener(onOptionsListener);
        YoModel.remoteConfig.getOnChange().addListener(onRemoteConfigChange);
        tickTimer = new DelayTimer(DateUtils.MINUTE_IN_MILLIS);
        tickTimer.getTickEvent().add(onTickListener);
        tickTimer.start();
        
        // May be null if updateNotification returned null or the build failed.
        return this.notification;
    }

    private void onTick(DelayTimer timer) {
        // Example: ticks at 10:00 and then 10:05 are more than two minutes apart, so "tick missed,
        // delay 5 min" is logged.
        long now = TimeUtils.getNow();
        // lastTickTime of 0 marks the first tick, which has nothing to compare against.
        if (lastTickTime != 0 && now > lastTickTime + (DateUtils.MINUTE_IN_MILLIS * 2)) {
            Logger.warn("tick missed, delay " + (now - lastTickTime) / DateUtils.MINUTE_IN_MILLIS + " min");
        }
        lastTickTime = now;
        Logger.info(TimeUtils.formatTimeOrUnknown(now) + ", notification.testTick()");
    }

    private void ensureChannel() {
        // Creates the channel once; below API 26 there are no channels.
        if (Build.VERSION.SDK_INT >= 26 && channel == null) {
            channel = createChannel();
        }
    }

    /**
     * Time of the previous tick, 0 until the first one.
     */
    long lastTickTime = 0;
    /**
     * Kept in a field so stop2 can remove the same listener instance.
     */
    private ObjectEventListener onTickListener = (e) -> onTick((DelayTimer)e);

    /**
     * Cancels the notification and releases the model and listeners.
     */
    public void stop2() {
        Logger.debug(tag, "stop()");
        // Calling stop2 before start7 only reports a warning.
        if (myMomentModel == null) {
            ErrorReporter.warning("model=null");
            return;
        }
        if (!((boolean)started)) return;
        started = false;

        // The notification is cancelled before the model it was built from is released.
        cancelNotification2(context);
        notification = null;

        LocationWeather locationWeather = myMomentModel.getModel().locationLoader;
        CurrentWeather currentWeather = locationWeather.getCurrentWeather();
        ForecastWeather forecastWeather = locationWeather.getForecast();

        // The delta listener is removed before dispose, so the model cannot call back into this
        // controller.
        myMomentModel.getMoment().getDeltaEvent().remove(this.onMomentChange);
        // Stops current and forecast loading for this model.
        currentWeather.setVisible(false);
        forecastWeather.setActive(false);

        myMomentModel.dispose();
        myMomentModel = null;

        // The receiver was registered in start7; the started check above keeps it from being
        // unregistered twice.
        context.unregisterReceiver(broadcastReceiver);
        Host.screenOnEvent.removeListener(this.onScreenOn);
        Host.screenOffEvent.removeListener(this.onBackgroundDelayChange);
        Host.onFavoriteApp.removeListener(this.onThemeChanged);

        YoModel.INSTANCE.getOptions().getOnChange().removeListener(onOptionsListener);
        YoModel.remoteConfig.getOnChange().removeListener(onRemoteConfigChange);
        // Both timers are stopped and dropped; a later start7 creates new ones.
        updateTimer.getTickEvent().remove(onResetToLive);
        updateTimer.stop();
        updateTimer = null;
        tickTimer.getTickEvent().remove(onTickListener);
        tickTimer.stop();
        tickTimer = null;
    }

    /**
     * Stored so the same instance can be removed in stop2; any option change rebuilds the
     * notification.
     */
    private SimpleEventListener onOptionsListener = () -> onOptionsChanged(null);

    private void onOptionsChanged(Event e) {
        Logger.debug(tag, "onOptionsChange()");
        refreshNotification();
    }

    /**
     * Reapplies the download switches when remote config changes; it reads myMomentModel, so it
     * must be removed in stop2.
     */
    private SimpleEventListener onRemoteConfigChange = new SimpleEventListener() {
        @Override
        public void onEvent() {
            LocationWeather locationWeather = myMomentModel.getModel().locationLoader;
            CurrentWeather currentWeather = locationWeather.getCurrentWeather();
            ForecastWeather forecastWeather = locationWeather.getForecast();
            // Same rule as start7(): downloads are enabled when aggressive download is allowed or
            // the remote flag is off.
            boolean downloadNonCachedForecastEnabled = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
            currentWeather.setVisible(downloadNonCachedForecastEnabled);
            forecastWeather.setActive(downloadNonCachedForecastEnabled && app.settings2.NotificationOptions.getEnableForecast());
        }
    };

    /**
     * Syncs the timeline with the moment and refreshes the notification when relevant parts change.
     */
    private ObjectEventListener onMomentChange = new ObjectEventListener() {
        @Override
        public void onEvent(Object e) {
            Event event = (Event)e;
            DeltaEvent deltaEvent = (DeltaEvent)event;
            MomentDelta mind = (MomentDelta)deltaEvent.delta;
            Logger.debug(tag, "onMomentModelChange(), delta...\n" + mind);
            // Only a delta with everything, weather, day or location changed goes on; any other
            // delta returns without rebuilding.
            if (!mind.getAllChanged() && !mind.getWeatherChanged() && !mind.getDayChanged() && mind.getLocationDelta() == null) return;

            // The forecast timeline copies the moment's relative flag and time zone, so it follows
            // the current location.
            Moment timeline = myMomentModel.getTimeline();
            timeline.setRelative(myMomentModel.getMoment().getMoment().isRelative());
            timeline.setTimeZone(myMomentModel.getMoment().getMoment().getTimeZone());
            timeline.notifyChanged();
            refreshNotification();
        }
    };

    /**
     * Fired by updateTimer after a non-live item was picked: clears the selection and puts the
     * timeline back to live.
     */
    private final ObjectEventListener onResetToLive = new ObjectEventListener() {
        @Override
        public void onEvent(Object event) {
            DelayTimer t = (DelayTimer)event;
            Logger.debug(tag, "onResetToLiveTick()");
            itemId = 0;

            Moment timeline = myMomentModel.getTimeline();
            timeline.setLive();
            timeline.notifyChanged();
            refreshNotification();
        }
    };

    /**
     * Runs for the actions in the filter from start7 and hands each intent to onBroadcastIntent2.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("onReceive: intent=$intent");
            onBroadcastIntent2(intent);
        }
    };
    /**
     * Thrown by updateNotification when builder.build fails with a NullPointerException;
     * refreshNotification records it.
     */
    private class NotificationBuildException extends Exception {
    }

    private void onBroadcastIntent2(Intent intent) {
        Logger.debug(tag, "onBroadcastIntent()");
        String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            Host.debugBuild = false;
            refreshNotification();
            return;
        }
        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
            onForecastItemSelected(intent);
            return;
        }
        // An app-level unblock posts the notification again; a block needs no action.
        if (NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED.equals(action)) {
            boolean blocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
            if (!blocked) {
                refreshNotification();
            }
        }
        if (NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(action)) {
            String id = intent.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID);
            boolean blocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
            // Only an unblock of this controller's own "prima" channel triggers a repost.
            if ("prima".equals(id) && (!blocked)) {
                refreshNotification();
            }
        }
    };
    /**
     * On screen on, the update delays are set to zero, and for providers limited in the background
     * a load task is started right away.
     */
    private SimpleEventListener onScreenOn = new SimpleEventListener() {
        @Override
        public void onEvent() {
            Location3 location = myMomentModel.getModel();
            LocationInfo info = location.getPendingInfo();
            Logger.info("OngoingNotificationController.onScreenOn(), location: " + info.getId() + ", (" + info.getFullName() + ")");
            Logger.info("GeoLocationInfo.locationId=" + YoModel.INSTANCE.getLocationManager().getMyGeoLocation().getLocationId());
            CurrentWeather currentWeather = location.locationLoader.getCurrentWeather();
            currentWeather.setUpdateDelay(0);
            if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.getProvider())) {
                currentWeather.loadWeatherTask(true, DateUtils.MINUTE_IN_MILLIS * 5, false).start();
            }
    
            // The forecast is touched only when the forecast option is on, matching start7.
            if (app.settings2.NotificationOptions.getEnableForecast()) {
                ForecastWeather forecastWeather = location.locationLoader.getForecast();
                forecastWeather.setRefreshTime(0);
        
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getProvider())) {
                    forecastWeather.createUpdateTask(true, DateUtils.MINUTE_IN_MILLIS * 5, false).start();
                }
            }
        }
    };

    /**
     * Registered on Host.onFavoriteApp and only rebuilds the notification.
     */
    private SimpleEventListener onThemeChanged = new SimpleEventListener() {
        @Override
        public void onEvent() {
            Logger.debug(tag, "onDeviceThemeChanged()");
            refreshNotification();
        }
    };

    // Applies the remote-configured update delay to providers limited in background
    private SimpleEventListener onBackgroundDelayChange = new SimpleEventListener() {
        @Override
        public void onEvent() {
            // Read from remote config each time the screen turns off; only providers limited in
            // the background get the delay.
            long delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
            CurrentWeather currentWeather = myMomentModel.getModel().locationLoader.getCurrentWeather();
            if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.getProvider())) {
                currentWeather.setUpdateDelay(delay);
            }
            if (app.settings2.NotificationOptions.getEnableForecast()) {
                ForecastWeather forecastWeather = myMomentModel.getModel().locationLoader.getForecast();
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getProvider())) {
                    forecastWeather.setRefreshTime(delay);
                }
            }
        }
    };

    /**
     * Moves the timeline to the picked item's date, time or live, stores the item id, restarts or
     * stops the reset timer and posts again. Returns true when a required extra is missing, false
     * otherwise.
     */
    private boolean onForecastItemSelected(Intent intent) {
        long start = System.currentTimeMillis();
        Logger.debug(tag, "onForecastItemSelectedAction()");

        String locationId = intent.getStringExtra("locationId");
        DeviceUtils.requireNonNull(locationId, "Ouch!");
        // A missing location id is recorded and nothing else changes.
        if (locationId == null) {
            ErrorReporter.recordException(new IllegalArgumentException("location id NOT set"));
            return true;
        }
        // A parsed value of 0 counts as absent: the date wins over the time, and with neither the
        // timeline goes back to live.
        long date = TimeUtils.parseDate(intent.getStringExtra("date"));
        long time = TimeUtils.parseDateTime(intent.getStringExtra("time"));
        Moment timeline = myMomentModel.getTimeline();
        if (date != 0) {
            // Jumps to the day's start only if it is another day or the day part is not "day"; the
            // same day already on "day" stays unchanged.
            if (TimeUtils.daysBetween(timeline.getLocalMs(), date) != 0 || !"day".equals(timeline.getDayPart())) {
                timeline.setDayStart(date);
            }
        }
        else if (time != 0) {
            // The time is set only when it differs from the timeline's current time.
            if (timeline.getGmtLocalMs() != time) {
                timeline.setLocalTime(time);
            }
        }
        else if (!timeline.isLive()) {
            timeline.setLive();
        }
        DeviceUtils.requireTrue(intent.hasExtra("extra_item_id"), "Ouch!");
        if (!intent.hasExtra("extra_item_id")) {
            ErrorReporter.recordException(new IllegalArgumentException("onIntent: selected item id missing"));
            return true;
        }
        // -1 is the fallback if the extra holds no int.
        itemId = intent.getIntExtra("extra_item_id", -1);
        DeviceUtils.requireFalse(itemId == -1, "Ouch!");
        timeline.notifyChanged();
        if (Logger.verbose) {
            Logger.debug(tag, "onIntent: finished in " + (System.currentTimeMillis() - start) + " ms");
        }
        // A non-live selection restarts the five-minute timer, so the reset happens five minutes
        // after the last pick; a live one stops it.
        if (!timeline.isLive()) {
            updateTimer.cancel();
            updateTimer.start();
        } else if (updateTimer.isRunning()) {
            updateTimer.stop();
        }
        refreshNotification();
        return false;
    }

    /**
     * Uses reflection on devices where Device.isMiui is set; any failure is swallowed, so the
     * notification is still posted.
     */
    private void applyMiuiCustomizedIcon(Notification notification) {
        if (Device.isMiui) {
            try {
                // only works on miui devices
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
                method.invoke(extraNotification, Boolean.TRUE);
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Rebuilds the whole notification from current options and the model, then posts it under
     * notificationId, replacing the previous one. Returns null without posting while
     * AppContext.loadFailedReason is set.
     */
    private Notification updateNotification() throws NotificationBuildException {
        if (AppContext.getLoadFailedReason() != null) return null;
        long start = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "prima");

        // PRIORITY_HIGH when the temperature option is on, otherwise PRIORITY_MIN.
        int priority = app.settings2.NotificationOptions.temperature.isEnabled() ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;
        int version = android.os.Build.VERSION.SDK_INT;

        builder.setPriority(priority);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        if (version >= 26) {
            builder.setChannelId("prima");
        }
        // -1 is VISIBILITY_SECRET (hidden on the lock screen) and 1 is VISIBILITY_PUBLIC.
        builder.setVisibility(!app.settings2.NotificationOptions.getEnableOnLockScreen() ? -1 : 1);

        // Makes this notification a group summary when DeviceUtils.needsSpecialPermission() is
        // true.
        if (DeviceUtils.needsSpecialPermission()) {
            builder.setGroup("ongoing");
            builder.setGroupSummary(true);
        }

        // The big content is shown only when the forecast option is on, with itemId highlighted.
        WeatherNotification weatherNotification = new WeatherNotification(context, myMomentModel);
        weatherNotification.setBigContentEnabled(app.settings2.NotificationOptions.getEnableForecast());
        weatherNotification.setSelectedItemId(itemId);
        weatherNotification.applyToBuilder(builder);

        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);

        Notification notification;
        try {
            notification = builder.build();
        }
        catch (NullPointerException e) {
            throw new NotificationBuildException();
        }
        applyMiuiCustomizedIcon(notification);
        if (Logger.verbose) Logger.debug(tag, "updateNotification: finished in " + (System.currentTimeMillis() - start) + " ms");

        // The stored flag changes only on a transition: a new block resets the offer, and a new
        // unblock logs a recovery event.
        boolean blocked = !DeviceUtils.areNotificationsEnabled2(context) || !DeviceUtils.isNotificationChannelEnabled(context, "prima");
        if (app.settings2.NotificationOptions.getSystemBlocked() != blocked) {
            if (blocked) {
                GeneralOptions.resetOffer("temperatureNotificationMissing");
            }
            else {
                Analytics2.logEvent("temperature_notification_recovered", null);
            }
            app.settings2.NotificationOptions.setSystemBlocked(blocked);
        }

        start = System.currentTimeMillis();
        Logger.debug(tag, "notification posted, temperature=\"" + weatherNotification.getTemperature() + "\"");
        DeviceUtils.requireTrue(app.settings2.NotificationOptions.getEnable(), "Disabled!");
        // The notification is still posted when disabled; the mismatch is only recorded.
        if (!app.settings2.NotificationOptions.getEnable()) {
            ErrorReporter.recordException(new RuntimeException("Notification is disabled in settings"));
        }
        // Same id as before, so this post replaces the previous notification.
        nm.notify(notificationId, notification);
        notificationShown = true;
        if (Logger.verbose) Logger.debug(tag, "notificationManager.notify() finished in " + (System.currentTimeMillis() - start) + " ms");
        return notification;
    }

    /**
     * Every rebuild goes through here; on a build error the previous notification reference is
     * kept, while a null result (load failed) replaces it.
     */
    public void refreshNotification() {
        try {
            this.notification = this.updateNotification();
        }
        catch (NotificationBuildException e) {
            ErrorReporter.recordException(e);
        }
    }
}
