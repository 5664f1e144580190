/*
 * Schedules a daily check of tomorrow's forecast for the home location and posts a notification
 * when a forecast interval differs sharply from the interval covering the same moment a day
 * earlier. start() subscribes to TV-status, option and location-manager events, and
 * onControllerEnabledChanged then either tears everything down or sets an exact alarm at a time
 * chosen by computeNextCheckTime. onAlarm and forceLeapCheck enqueue a unique WorkManager chain of
 * a weather update followed by NotificationWorker. performTemperatureLeapCheck compares
 * findTemperatureLeap against a remote threshold, shows the notification, schedules its removal,
 * then stores the check time and schedules the next alarm. The stored lastTemperatureLeapCheckGmt
 * limits regular checks to one per day, while checkInProgress marks a forced check that skips
 * those gates and uses a threshold of 1.
 */
package app.forecast2

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.debug.RainIntentFactory
import app.device.info.DeviceUtils
import app.host.Host
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.LocationManagerDelta
import app.location2.Location3
import app.locale.LocaleManager
import app.notify.ThemeSpec
import device.DeviceInfo
import runtime.Clock
import debug.DebugFlags
import app.settings2.NotificationOptions
import app.system.AppBootstrap
import app.analytics.Logger
import app.system.SystemContext
import app.analytics.Analytics2
import app.time.TimeUtils
import app.util.AlarmScheduler
import app.util.NotificationChannels
import app.util.PendingIntents
import widget2.RemoteViewUtils
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ListenerFactory
import rs.core.event.ObjectEventListener
import yo.app.R
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.notification.temperatureleap.CancelNotificationReceiver
import yo.notification.temperatureleap.CheckAlarmReceiver
import yo.notification.temperatureleap.NotificationWorker
import yo.notification.temperatureleap.WeatherUpdateWorker
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Call start() first: forceLeapCheck and enqueueLeapCheck fail through check(started) otherwise,
 * while scheduleNextCheck, onAlarm and isCheckAllowed just return.
 */
class TemperatureLeapNotificationController(myContext: Context) {
    private val context: Context = myContext
    /**
     * A separate Location3 named "temperatureNotification", created on first use and pointed at
     * "#home"; findTemperatureLeap reads its info and weather, and forceLeapCheck can point it at
     * another location.
     */
    val notificationModel by lazy {
        Location3(locationManager, "temperatureNotification").apply {
            selectById("#home")
        }
    }

    /**
     * Last seen value of NotificationOptions.temperatureLeap.isEnabled, so
     * onControllerEnabledChanged reacts only when the flag actually flips.
     */
    private var controllerEnabled = false
    private val handler: Handler = SystemContext.initializer.get().mainHandler


    /**
     * Set by forceLeapCheck and cleared 5 seconds after the check ends; while true it bypasses the
     * day and silence-hour gates, lowers the threshold to 1 and skips storing the check time.
     */
    private var checkInProgress: Boolean = false

    private val locationManager = Host.shared.model.locationManager
    /**
     * Fixed home id captured in start(); handleHomeLocationChange fills it only while it is still
     * null.
     */
    private var homeLocation: String? = null

    /**
     * When true, initCheckTimestamp does nothing, and isCheckDoneToday and isSilenceHours both
     * return false.
     */
    private var suppressChecks = false

    private val verbose = DebugFlags.verboseLogging


    private val locationListener: ObjectEventListener<Any?> = ListenerFactory.fromLambda {
        onControllerEnabledChanged()
    }


    /**
     * Looked up from the cache on every access using the current home id.
     */
    private val homeInfo: LocationInfo
        get() = LocationCache.get(locationManager.getHomeLocationId())


    /**
     * Current time shifted into the home zone, so it is a local wall-clock value and not GMT.
     */
    private val localTimeMillis: Long
        get() = TimeUtils.getTimeWithOffset(homeInfo.getTimeZone())


    /**
     * Runs from start() and on every option change; changes that leave the enabled flag as it was,
     * such as a theme change, return at once.
     */
    private fun onControllerEnabledChanged() {
        val isEnabled = NotificationOptions.temperatureLeap.isEnabled
        if (controllerEnabled == isEnabled) return
        if (!isEnabled) {
            onControllerDisabled()
            return
        }
        onControllerEnabled()
    }


    /**
     * Removes all three outputs, the visible notification, the pending alarm and the queued work
     * chain; stop() calls it even when already disabled.
     */
    private fun onControllerDisabled() {
        Logger.debug(TAG, "onControllerDisabled")
        controllerEnabled = false
        cancelLeapNotification()
        cancelCheckAlarm()
        WorkManager.getInstance(context).cancelUniqueWork(WORK_TAG_CHECK)
    }


    /**
     * The next alarm must fall on a different day number than the last check; for example last
     * check today 13:30 and next alarm tomorrow 13:45 is valid, while a same-day alarm is recorded
     * as an exception with both times formatted in the home zone.
     */
    private fun validateNextCheckTime(nextCheckAlarmTimeMs: Long) {
        val lastCheckMs = GeneralOptions.lastTemperatureLeapCheckGmt
        val lastCheckDayNumber = TimeUtils.toDayNumber(lastCheckMs)
        val nextCheckDayNumber = TimeUtils.toDayNumber(nextCheckAlarmTimeMs)
        val isValid = lastCheckDayNumber != nextCheckDayNumber
        DeviceUtils.requireTrue(isValid, "Invalid next check time")
        if (!isValid) {
            Logger.setCustomKey("last_check_at", formatTime(lastCheckMs))
            Logger.setCustomKey("next_check_at", formatTime(nextCheckAlarmTimeMs))
            Logger.recordException(Exception("Invalid next check time"))
        }
        // A last-check day later than the alarm day means the device clock moved backwards; this
        // is only logged.
        if (lastCheckDayNumber > nextCheckDayNumber) {
            Logger.debug(TAG, "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }


    /**
     * The same request code and intent give an equal PendingIntent on each call, which is what
     * lets cancelCheckAlarm cancel the alarm set by scheduleNextCheck.
     */
    private fun createCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        return PendingIntents.getBroadcast(context, RQC_ALARM_CHECK, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun formatTime(value: Long): String {
        val localMillis = TimeUtils.toLocal(value, homeInfo.getTimeZone())
        // Falls back to "??" when the formatter returns null.
        return TimeUtils.formatDateTime(localMillis) ?: "??"
    }


    private fun onControllerEnabled() {
        Logger.debug(TAG, "onControllerEnabled")
        controllerEnabled = true
        // Cancelling first keeps at most one check alarm pending.
        cancelCheckAlarm()
        // Without a fixed home nothing is scheduled; handleHomeLocationChange schedules once a
        // home appears.
        if (!hasHomeLocation()) {
            Logger.debug(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun cancelLeapNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(LEAP_NOTIFICATION_ID)
    }

    private fun cancelCheckAlarm() {
        val intent = createCheckAlarmIntent(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }

    private fun resetCheckTimestamp() {
        // Marks today as checked before scheduling, so computeNextCheckTime sees isCheckDoneToday
        // true and picks tomorrow's window.
        GeneralOptions.lastTemperatureLeapCheckGmt = Clock.now()
        scheduleNextCheck()
    }

    /**
     * Checks if a cold/warm spike is tomorrow
     *
     * @return the biggest leap found, or null when there is none or no location info
     */
    private fun findTemperatureLeap(): DailyForecast? {
        // Returns null when the model has no location info yet.
        val info = notificationModel.info ?: return null
        val timeOffset = info.getTimeZone()
        // Local now plus one day; the search window runs from 06:00 to about 23:59 of that local
        // day, converted to GMT to find forecast indices.
        val tomorrowMs = TimeUtils.getTimeWithOffset(timeOffset) + 86400000L
        val tomorrowNoonMs = TimeUtils.atHour(tomorrowMs, 6f)
        val tomorrowMidnightMs = TimeUtils.atHour(tomorrowMs, 23.99f)
        val forecastWeather = notificationModel.weather.forecast
        val tomorrowNoonIndex =
            forecastWeather.getForecastIndex(TimeUtils.toGmt(tomorrowNoonMs, timeOffset))
        // If 06:00 is not covered (-1) the scan starts at the first interval; if the end index is
        // -1 the loop never runs and null is returned.
        var i0 = if (tomorrowNoonIndex == -1) 0 else tomorrowNoonIndex
        val i1 = forecastWeather.getForecastIndex(TimeUtils.toGmt(tomorrowMidnightMs, timeOffset))
        val intervals = forecastWeather.getIntervals()
        var max: DailyForecast? = null
        while (i0 <= i1) {
            // `today` is an interval of tomorrow, while `leap` is the interval covering the same
            // moment one day earlier; its reading goes into todayTemperature.
            val today = intervals[i0]
            val todayTime = today.start
            val dayBeforeTime = todayTime - 86400000L
            val leap = forecastWeather.getIntervalAt(dayBeforeTime)
            if (leap == null) {
                i0++
                continue
            }
            val todayTemperature = TemperatureReader.read(leap)
            if (todayTemperature == null) {
                i0++
                continue
            }
            val leapTemperature = TemperatureReader.read(today)
            if (leapTemperature == null) {
                i0++
                continue
            }
            // Replaces max only when the absolute difference is greater than max.difference(), so
            // on a tie the earlier interval is kept; e.g. differences 3, 5, 5 keep the first 5.
            if (max == null || !(abs(leapTemperature - todayTemperature) <= max.difference())) {
                // Arguments are tomorrow's time and temperature, then the earlier day's time and
                // temperature.
                max = DailyForecast(todayTime, leapTemperature, dayBeforeTime, todayTemperature)
            }
            i0++
        }
        return max
    }

    private fun onLocationManagerUpdate(e: Event?) {
        // Null events are ignored.
        if (e != null) {
            handleHomeLocationChange(e)
        }
    }

    fun handleHomeLocationChange(event: Event) {
        if (!hasHomeLocation()) return
        // Assumes every event is a DeltaEvent carrying a LocationManagerDelta; any other event
        // throws ClassCastException.
        val delta = (event as DeltaEvent).delta as LocationManagerDelta
        if (!delta.isHomeChanged) {
            return
        }
        Logger.info(TAG, "onLocationManagerChange: home changed")
        // Acts only the first time a fixed home appears after start() found none; later home
        // changes leave the existing schedule alone.
        if (homeLocation != null || locationManager.getFixedHomeId() == null) {
            return
        }
        homeLocation = locationManager.getFixedHomeId()
        if (!controllerEnabled) return
        scheduleNextCheck()
    }


    private fun onTvStatusChange(value: Boolean?) {
        // checkNotNull throws on a null status.
        val isTv = checkNotNull(value)
        val started = this.started
        Logger.debug(TAG, "onTvStatusChange: isTv=" + isTv + ", started=" + started)
        // Switching to TV while started stops the controller completely, including cancelling
        // alarms and work.
        if (isTv && started) {
            stop()
        }
    }


    private fun reportLeapOnTv() {
        // Only records an exception; callers continue either way.
        if (!AppBootstrap.isTv) return
        Logger.recordException(IllegalStateException("Leap notification NOT allowed on TV"))
    }

    private fun scheduleNotificationCancel() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val myIntent = Intent(context, CancelNotificationReceiver::class.java)
        val pendingIntent2 = PendingIntents.getBroadcast(context, RQC_NOTIFICATION_CANCEL, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Example: home local time 20:00 on day D gives the start of D+1 plus one hour, 01:00
        // local, which is then converted to GMT.
        var nextTime = TimeUtils.startOfDay(localTimeMillis + 86400000L) + 3600000L
        nextTime = TimeUtils.toGmt(nextTime, homeInfo.getTimeZone())
        if (DebugFlags.debugLogging) {
            Logger.debug(TAG, "scheduleNotificationCancel: after " + TimeUtils.formatTimeWithSeconds(nextTime - System.currentTimeMillis()))
        }
        // RTC does not wake the device, and set() is inexact on recent Android versions, so
        // removal may come later than this time.
        alarmManager[AlarmManager.RTC, nextTime] = pendingIntent2
    }


    private fun showLeapNotification(card: ForecastCard) {
        Logger.debug(TAG, "showLeapNotification: " + card)
        // Creating the channel on each show keeps it in place if it was deleted; it uses high
        // importance.
        NotificationChannels.createChannel(context, NOTIFICATION_CHANNEL_ID, LocaleManager.getString("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        builder.setAutoCancel(true)
        builder.setChannelId(NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(card.temperature)
        // Grouped as its own summary only when DeviceUtils.needsSpecialPermission() says so.
        if (DeviceUtils.needsSpecialPermission()) {
            builder.setGroup(NOTIFICATION_GROUP)
            builder.setGroupSummary(true)
        }
        val remoteViews = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        val theme = NotificationOptions.theme
        val themeSpec = ThemeSpec.FACTORY.of(theme)
        val backgroundColor = themeSpec.backgroundColor
        if (backgroundColor != null) {
            RemoteViewUtils.setViewBackgroundColor(remoteViews, R.id.background, backgroundColor)
        }
        // The icon view is shown only below Android 12 (S).
        val showIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        RemoteViewUtils.setViewVisible(remoteViews, R.id.icon, showIcon)
        if (showIcon) {
            remoteViews.setImageViewResource(R.id.icon, card.iconRes)
            RemoteViewUtils.setViewOpaqueColorFilter(remoteViews, R.id.icon, card.color)
        }
        remoteViews.setTextViewText(R.id.top, card.topText)
        val foregroundColor = themeSpec.foregroundColor
        if (foregroundColor != null) {
            remoteViews.setTextColor(R.id.top, foregroundColor)
        }
        val activityIntent = RainIntentFactory.createIntent(context)
        activityIntent.addCategory("temperature_leap_notification")
        activityIntent.putExtra("locationId", locationManager.getHomeLocationId())
        activityIntent.putExtra("time", card.timeText)
        // An empty timeText marks the intent as live.
        if (card.timeText == "") {
            activityIntent.putExtra("live", true)
        }
        // FLAG_UPDATE_CURRENT with a fixed request code replaces the extras of any earlier pending
        // activity intent.
        builder.setContentIntent(PendingIntents.getActivity(context, RQC_ACTIVITY, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        remoteViews.setTextViewText(R.id.bottom, card.bottomText)
        val accentColor = themeSpec.accentColor
        if (accentColor != null) {
            remoteViews.setTextColor(R.id.bottom, accentColor)
        }
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setContentTitle(card.topText)
        builder.setContentText(card.bottomText)
        builder.setContent(remoteViews)
        val notification = builder.build()
        // The fixed id makes a new notification replace the previous one and lets
        // cancelLeapNotification remove it.
        manager.notify(LEAP_NOTIFICATION_ID, notification)
        Analytics2.logEvent("temperature_leap_notification", null)
    }

    /**
     * Computes when the next check alarm should fire.
     *
     * @return time in GMT
     */
    private fun computeNextCheckTime(): Long {
        // All times here are home-local; only the final offset is applied to real system time.
        val nowMs = localTimeMillis
        val nowHour = TimeUtils.getHour(nowMs).toLong()
        val nextCheckMs: Long
        // Example: not checked today at 14:20 local gives 14:20:10; at 09:00 local gives 13:00
        // plus a random part of two hours today; already checked, or 15:00 or later, gives 13:00
        // to 15:00 tomorrow.
        if (!isCheckDoneToday() && nowHour < MAX_CHECK_TIME_HOUR) {
            //the user has just started the app or done something else that normally starts the check
            // and there is still time to do the regular check - let's check it in 10 seconds
            if (WARMUP_START_HOUR <= nowHour && nowHour < MAX_CHECK_TIME_HOUR) {
                nextCheckMs = nowMs + 1000 * 10
            } else {
                // a random moment within two hours after 13:00 today
                val atWarmupStartHour = TimeUtils.startOfDay(nowMs) + WARMUP_START_HOUR * 3600000L
                nextCheckMs = atWarmupStartHour + (Random.nextFloat() * 7200000L).toLong()
            }
        } else {
            //the regular check is done for today (or it's time is up) - let's check the leap
            // tomorrow within two hours after 13:00
            val tomorrowMs = TimeUtils.startOfDay(nowMs + 86400000L)
            val atWarmupStartHour = tomorrowMs + WARMUP_START_HOUR * 3600000L
            nextCheckMs = atWarmupStartHour + (Random.nextFloat() * 7200000L).toLong()
        }
        // Converts to GMT by adding the local delay to the system clock; e.g. a target 40 minutes
        // after local now fires 40 minutes from now.
        val offsetMs = nextCheckMs - nowMs
        val gmtTimeMs = System.currentTimeMillis() + offsetMs
        if (DebugFlags.debugLogging) {
            val value = "now=${TimeUtils.formatDateTime(nowMs)} nextCheckAt=${TimeUtils.formatDateTime(nextCheckMs)}, alarmGmt=${TimeUtils.formatDateTime(gmtTimeMs)}"
            Logger.debug(TAG, "getNextCheckAlarmTimeGmt: $value")
        }
        return gmtTimeMs
    }

    private fun initCheckTimestamp() {
        if (suppressChecks) return
        val options = GeneralOptions
        // On first run the current time is stored, so the first day counts as checked and the
        // first regular check lands in tomorrow's window.
        if (options.lastTemperatureLeapCheckGmt == 0L) {
            options.lastTemperatureLeapCheckGmt = Clock.now()
        }
    }

    private fun isCheckDoneToday(): Boolean {
        if (suppressChecks) return false
        val lastCheckTime = GeneralOptions.lastTemperatureLeapCheckGmt
        val today = System.currentTimeMillis()
        // Compares day numbers of the raw stored time and system time, not of the home-local time
        // used by the hour checks.
        return TimeUtils.toDayNumber(lastCheckTime) == TimeUtils.toDayNumber(today)
    }

    private fun hasHomeLocation(): Boolean = locationManager.getFixedHomeId() != null

    private fun finishForcedCheck() {
        // Does nothing for regular checks; for forced ones it points the model back at home and
        // clears the flag after 5 seconds on the main handler.
        if (!checkInProgress) return
        notificationModel.selectById("#home")
        handler.postDelayed({ checkInProgress = false }, 5000L)
    }

    fun performTemperatureLeapCheck() {
        reportLeapOnTv()
        // A refused check still stores the time and reschedules, so the daily alarm chain keeps
        // going.
        if (!isCheckAllowed()) {
            resetCheckTimestamp()
            return
        }
        val info = notificationModel.info
        // Missing location info throws unless debug logging is on, in which case it reschedules
        // instead.
        if (info == null) {
            finishForcedCheck()
            if (DebugFlags.debugLogging) {
                resetCheckTimestamp()
                return
            }
            throw IllegalStateException("Location info NOT available")
        }
        val leap = findTemperatureLeap()
        val timeOffset = info.getTimeZone()
        if (DebugFlags.debugLogging && leap != null) {
            val leapLocalMs = TimeUtils.toLocal(leap.leapTime(), timeOffset)
            val todayLocalMs = TimeUtils.toLocal(leap.todayTime(), timeOffset)
            Logger.info(TAG, "performTemperatureLeapCheck: found leap at " + TimeUtils.formatDateTime(leapLocalMs) +
                    " temp = " + leap.leapTemp() + ", today at " + TimeUtils.formatDateTime(todayLocalMs) +
                    " temp = " + leap.todayTemp() + ", ")
        }
        val leapThreshold = YoModel.remoteConfig.getLongParameter("temperature_leap_threshold").toInt()
        // Example with threshold 4: today 9.6 and leap 14.4 round to 10 and 14, a difference of 4,
        // so the notification is shown.
        val threshold = if (checkInProgress) 1 else leapThreshold
        if (leap != null && isSignificantLeap(leap.todayTemp(), leap.leapTemp(), threshold)) {
            val builder = ForecastCardBuilder()
            builder.forecast = leap
            val unit = notificationModel.info?.unit ?: ""
            builder.unit = unit
            val offset = timeOffset
            builder.offset = offset
            showLeapNotification(builder.build())
            scheduleNotificationCancel()
            // A forced check does not store the check time, so the regular daily check still runs.
            if (!checkInProgress) {
                resetCheckTimestamp()
            }
            if (checkInProgress) {
                notificationModel.selectById("#home")
                handler.postDelayed({ checkInProgress = false }, 5000L)
            }
            return
        }
        // No significant leap: forced state is finished and the next regular check is scheduled.
        finishForcedCheck()
        resetCheckTimestamp()
    }

    fun scheduleNextCheck() {
        Logger.debug(TAG, "scheduleNextCheck")
        reportLeapOnTv()
        if (!started) return
        val nextCheckAlarmTimeMs = computeNextCheckTime()
        val alarmIntent = createCheckAlarmIntent(context)
        // The same PendingIntent replaces any alarm set before.
        AlarmScheduler.scheduleExact(context, nextCheckAlarmTimeMs, alarmIntent)
        // Validation runs after scheduling and only reports; it never cancels the alarm.
        validateNextCheckTime(nextCheckAlarmTimeMs)
    }

    private var started = false

    fun start() {
        Logger.debug(TAG, "start")
        // Set before the listeners and onControllerEnabledChanged, because scheduleNextCheck
        // returns early while not started.
        started = true
        AppBootstrap.tvStatus.listen(this::onTvStatusChange)
        YoModel.options.onChange.add(::onControllerEnabledChanged)
        homeLocation = locationManager.getFixedHomeId()
        locationManager.geoEvent.listen(this::onLocationManagerUpdate)
        // Runs before onControllerEnabledChanged so the first scheduling already sees the stored
        // time.
        initCheckTimestamp()
        onControllerEnabledChanged()
    }

    fun stop() {
        Logger.debug(TAG, "stop")
        // Cleared first so that no path triggered during shutdown schedules a new alarm.
        started = false
        AppBootstrap.tvStatus.unlisten(this::onTvStatusChange)
        YoModel.options.onChange.remove(::onControllerEnabledChanged)
        locationManager.geoEvent.unlisten(this::onLocationManagerUpdate)
        onControllerDisabled()
    }

    fun forceLeapCheck() {
        check(started)
        if (!DebugFlags.leapCheckEnabled) return
        // Points the model at the currently selected location rather than home.
        val locationId = locationManager.selectedLocationId
        notificationModel.selectById(locationId)
        checkInProgress = true
        // Cancelling first is needed because enqueueLeapCheck uses KEEP, which would otherwise
        // leave an older chain in place and drop this one.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_TAG_CHECK)
        enqueueLeapCheck()
    }

    private fun enqueueLeapCheck() {
        check(started)
        val delayMs = 1000L
        Logger.debug(TAG, "enqueue: after %d sec", 1L)
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val inputData = Data.Builder()
                .putString("reason", "temperatureLeapCheck")
                .build()
        // Waits one second and a network connection; failures retry with exponential backoff
        // starting at 5 minutes.
        val temperatureChangeCheck = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
        val notificationWorker = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        // When WorkManager is unavailable nothing is enqueued and no check runs.
        if (DeviceInfo.isWorkManagerAvailable) {
            workManager
                    .beginUniqueWork(WORK_TAG_CHECK, ExistingWorkPolicy.KEEP, temperatureChangeCheck)
                    .then(notificationWorker)
                    .enqueue()
        }
    }

    fun isCheckAllowed(): Boolean {
        if (!started) return false
        // A forced check skips every other gate.
        if (checkInProgress) return true
        val enabled = controllerEnabled
        DeviceUtils.requireTrue(enabled, "Controller disabled")
        if (!enabled) {
            return false
        }
        val hasHome = hasHomeLocation()
        DeviceUtils.requireTrue(hasHome, "Home location NOT set")
        if (!hasHome) return false
        // Silence hours are checked before the day gate, so a refusal here still leads to
        // resetCheckTimestamp in performTemperatureLeapCheck.
        if (isSilenceHours()) {
            Logger.debug(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        val isTodayDone = isCheckDoneToday()
        DeviceUtils.requireFalse(isTodayDone, "Check already performed today")
        return !isTodayDone
    }

    private fun isSilenceHours(): Boolean {
        if (checkInProgress) return false
        if (suppressChecks) return false
        val hour = TimeUtils.getHour(localTimeMillis)
        // Checks are allowed only from 13:00 to 14:59 home-local time; e.g. hour 15 or hour 12 is
        // silent.
        return hour >= MAX_CHECK_TIME_HOUR || hour < WARMUP_START_HOUR
    }

    fun onAlarm() {
        Logger.debug(TAG, "onAlarm")
        reportLeapOnTv()
        // Returns after reporting if stopped, so a late alarm after stop() enqueues nothing.
        if (!started) return
        enqueueLeapCheck()
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "temperature_notification"
        private const val TAG = "TemperatureLeapNotificationController"
        private const val LEAP_NOTIFICATION_ID = 33

        private const val WARMUP_START_HOUR = 13
        private const val WORK_TAG_CHECK = "temperature_change_check"

        /**
         * Each PendingIntent kind has its own request code so they never replace one another.
         */
        private const val RQC_ACTIVITY = 37

        private const val RQC_NOTIFICATION_CANCEL = 38
        private const val RQC_ALARM_CHECK = 41
        private const val MAX_CHECK_TIME_HOUR = 15
        private const val NOTIFICATION_GROUP = "leap"

        /**
         * Checks that the rounded temperatures differ by at least [threshold] degrees.
         */
        fun isSignificantLeap(todayTemp: Float, leapTemp: Float, threshold: Int): Boolean {
            // Rounds before comparing; e.g. 10.4 and 13.5 become 10 and 14, a difference of 4,
            // which passes a threshold of 4 but fails 5.
            val todayRounded = todayTemp.roundToInt()
            val leapRounded = leapTemp.roundToInt()
            val difference = abs(leapRounded - todayRounded)
            return difference >= threshold
        }
    }
}
