package yo.notification.rain

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.analytics.Logger
import app.locale.LocaleManager
import app.location2.Location3
import app.location2.LocationCache
import app.location2.LocationManagerDelta
import app.settings2.NotificationOptions
import app.time.TimeUtils
import app.util.NotificationChannels
import app.util.PendingIntents
import rs.core.event.DeltaEvent
import runtime.Clock
import yo.app.R
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The morning umbrella reminder. Once a day, within the morning window of the home location, a
 * weather update for home runs (RainWeatherUpdateWorker) followed by the rain check
 * (RainNotificationWorker); when the rest of the day's forecast holds rain, hail or bad weather, a
 * notification tells the first part of the day it comes in. The notification is removed by
 * CancelNotificationReceiver at the end of the day.
 */
class RainNotificationController(private val context: Context) {
    private val locationManager = YoModel.locationManager

    /**
     * The home location whose weather the check reads.
     */
    val viewController: Location3 by lazy {
        Location3(locationManager, "rainNotification").apply {
            selectById("#home")
        }
    }

    /**
     * True from the start of the weather update until the rain check is done.
     */
    var isChecking = false

    private var started = false
    private var controllerEnabled = false
    private var testMode = false
    private val locationReference = LocationChangeReference(this)
    private val optionsReference = OptionsChangeReference(this)
    private val optionsAction = { optionsReference(null) }

    fun start() {
        Logger.debug(TAG, "start")
        started = true
        locationManager.geoEvent.connect(locationReference)
        YoModel.options.onChange.connectAction(optionsAction)
        onOptionsChange(null)
    }

    fun stop() {
        Logger.debug(TAG, "stop")
        started = false
        locationManager.geoEvent.disconnect(locationReference)
        YoModel.options.onChange.disconnect(optionsAction)
        onControllerDisabled()
    }

    fun onOptionsChange(e: Any?) {
        val enabled = NotificationOptions.rain.isEnabled
        if (controllerEnabled == enabled) return
        controllerEnabled = enabled
        if (enabled) {
            scheduleCheck()
        } else {
            onControllerDisabled()
        }
    }

    fun onLocationManagerChange(e: DeltaEvent) {
        val delta = e.delta as LocationManagerDelta
        if (!delta.isHomeChanged || !controllerEnabled) return
        Logger.info(TAG, "onLocationManagerChange: home changed")
        viewController.selectById("#home")
        scheduleCheck()
    }

    private fun onControllerDisabled() {
        controllerEnabled = false
        isChecking = false
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        cancelNotification()
    }

    /**
     * The home location's local time as milliseconds, which the day and hour math below reads as
     * UTC; the device's while no home is fixed (a detected home is where the device is) or its info
     * is not known.
     */
    private fun localNow(): Long {
        val now = Clock.now()
        val info = LocationCache.findInfo(locationManager.getFixedHomeId()) ?: return now + TimeZone.getDefault().getOffset(now)
        return now + TimeUtils.zoneOffset(info.getTimeZone())
    }

    /**
     * Due when no check was made on the home location's current day.
     */
    fun isCheckDue(): Boolean {
        val lastCheckGmt = GeneralOptions.last_rain_check_gmt
        if (lastCheckGmt == 0L) return true
        val offset = localNow() - Clock.now()
        return startOfDay(lastCheckGmt + offset) != startOfDay(localNow())
    }

    fun isTestMode(): Boolean {
        return testMode
    }

    /**
     * Checks run only from CHECK_START_HOUR up to, but not including, CHECK_END_HOUR home-local
     * time.
     */
    fun isSilenceHours(): Boolean {
        val hour = hourOfDay(localNow())
        return hour < CHECK_START_HOUR || hour >= CHECK_END_HOUR
    }

    /**
     * Enqueues the weather update and the rain check after it: at once in the morning window of a
     * day not yet checked, otherwise at the start of the next morning window.
     */
    fun scheduleCheck() {
        if (!started || !controllerEnabled) return
        val delayMs = computeDelayMs()
        Logger.info(TAG, "scheduleCheck: after ${delayMs / 1000} sec")
        enqueue(delayMs, ExistingWorkPolicy.REPLACE)
    }

    private fun computeDelayMs(): Long {
        if (testMode) return 1000L
        val local = localNow()
        val hour = hourOfDay(local)
        if (isCheckDue() && hour >= CHECK_START_HOUR && hour < CHECK_END_HOUR) {
            return 10 * 1000L
        }
        var next = startOfDay(local) + CHECK_START_HOUR * HOUR_MS
        if (next <= local) {
            next += DAY_MS
        }
        return next - local
    }

    private fun enqueue(delayMs: Long, policy: ExistingWorkPolicy) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val inputData = Data.Builder()
            .putString("reason", "rainCheck")
            .build()
        val update = OneTimeWorkRequest.Builder(RainWeatherUpdateWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        val check = OneTimeWorkRequest.Builder(RainNotificationWorker::class.java).build()
        WorkManager.getInstance(context)
            .beginUniqueWork(WORK_NAME, policy, update)
            .then(check)
            .enqueue()
    }

    /**
     * Reads the forecast of the rest of the home location's day in four parts (morning, afternoon,
     * evening, night) and posts the notification for the first part with rain, hail or bad
     * weather. The check is stamped and the next one scheduled whatever it found.
     */
    fun checkForRain() {
        Logger.info(TAG, "checkForRain")
        val buffer = readForecast()
        var shown = false
        if (buffer != null) {
            for (i in buffer.forecasts.indices) {
                val weather = buffer.forecasts[i] ?: continue
                val code = ForecastBuffer.getConditionCode(weather)
                if (code == -1) continue
                showNotification(code, ForecastBuffer.getDayPart(buffer.timestamps[i]))
                shown = true
                break
            }
        }
        Logger.info(TAG, "checkForRain: shown=$shown")
        testMode = false
        GeneralOptions.last_rain_check_gmt = Clock.now()
        scheduleCheck()
    }

    private fun readForecast(): ForecastBuffer? {
        if (locationManager.getFixedHomeId() == null) return null
        val local = localNow()
        val offset = local - Clock.now()
        val dayStart = startOfDay(local)
        val forecast = viewController.weather.forecast
        val buffer = ForecastBuffer()
        for (i in DAY_PART_HOURS.indices) {
            val localTime = dayStart + DAY_PART_HOURS[i] * HOUR_MS
            buffer.timestamps[i] = localTime
            // Parts of the day already over are not read.
            if (localTime + 3 * HOUR_MS < local) continue
            val period = forecast.getIntervalAt(localTime - offset) ?: continue
            buffer.forecasts[i] = period.data
        }
        return buffer
    }

    private fun showNotification(code: Int, dayPart: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationChannels.createChannel(context, CHANNEL_ID, LocaleManager.getString("Umbrella reminder"), null, NotificationManager.IMPORTANCE_DEFAULT)
        val title = when (code) {
            1 -> LocaleManager.getString("Rain")
            2 -> LocaleManager.getString("Hail")
            else -> LocaleManager.getString("Bad weather")
        }
        val text = when (dayPart) {
            0 -> LocaleManager.getString("Morning")
            1 -> LocaleManager.getString("Afternoon")
            2 -> LocaleManager.getString("Evening")
            else -> LocaleManager.getString("Night")
        }
        val activityIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent().setPackage(context.packageName)
        activityIntent.addCategory("rain_notification")
        activityIntent.putExtra("locationId", "#home")
        val contentIntent = PendingIntents.getActivity(context, RQC_ACTIVITY, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_yowindow_transparent)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        manager.notify(NOTIFICATION_ID, builder.build())
        scheduleNotificationCancel()
    }

    /**
     * Removes the notification at the end of the home location's day.
     */
    private fun scheduleNotificationCancel() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        intent.setPackage(context.packageName)
        val pendingIntent = PendingIntents.getBroadcast(context, RQC_NOTIFICATION_CANCEL, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val local = localNow()
        val atDayEnd = Clock.now() + (startOfDay(local) + DAY_MS - local)
        alarmManager.set(android.app.AlarmManager.RTC, atDayEnd, pendingIntent)
    }

    private fun cancelNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * Runs the update and the check at once, past the once-a-day rule (silence hours still apply).
     */
    fun showTestNotification() {
        testMode = true
        enqueue(1000L, ExistingWorkPolicy.REPLACE)
    }

    companion object {
        private const val TAG = "RainNotificationController"
        private const val WORK_NAME = "rain_check"
        private const val CHANNEL_ID = "warnings"

        /**
         * Must match the id CancelNotificationReceiver removes.
         */
        const val NOTIFICATION_ID = 32

        private const val RQC_ACTIVITY = 34
        private const val RQC_NOTIFICATION_CANCEL = 35
        private const val CHECK_START_HOUR = 6
        private const val CHECK_END_HOUR = 10
        private const val HOUR_MS = 3600000L
        private const val DAY_MS = 86400000L

        /**
         * The local hours read for morning, afternoon, evening and night; ForecastBuffer.getDayPart
         * gives 0..3 for them.
         */
        private val DAY_PART_HOURS = longArrayOf(9, 14, 19, 23)

        private fun startOfDay(local: Long): Long = local - local % DAY_MS

        private fun hourOfDay(local: Long): Int = ((local % DAY_MS) / HOUR_MS).toInt()
    }
}
