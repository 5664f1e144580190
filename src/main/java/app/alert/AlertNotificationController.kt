/*
 * Posts at most one system notification, under id 34, for a severe weather alert at the home
 * location. start() binds a Location3 to "#home" and subscribes to its weather data and to
 * AppSettings changes, and every such event reruns checkHomeAlerts2. Each check first withdraws a
 * shown alert that has expired or been read, then picks a qualifying alert, marks it notified and
 * posts it through showNotification. activeAlert is the only state kept between checks and tracks
 * what notification 34 currently shows. start() must run before any check, because location is
 * lateinit.
 */
package app.alert

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.analytics.Analytics2
import platform.AppContext
import app.debug.RainIntentFactory
import device.DeviceInfo
import app.device.info.DeviceUtils
import app.locale.LocaleManager
import app.location2.Location3
import app.notify.ThemeSpec
import app.settings2.NotificationOptions
import app.util.NotificationChannels
import app.util.PendingIntents
import app.weather2.AlertUtils
import app.weather2.AppSettings
import rs.core.print
import widget2.RemoteViewUtils
import yo.app.R
import app.weather.alert.WeatherAlert
import app.weather.alert.AlertReport
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.AndroidImages

class AlertNotificationController {
    private lateinit var location: Location3
    val context: Context
        get() = AppContext.context

    val notificationManager: NotificationManager by lazy {
        createNotificationManager()
    }

    private var activeAlert: WeatherAlert? = null

    private fun createNotificationManager():NotificationManager {
        val result = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return result
    }

    private fun checkHomeAlerts2() {
        // The check does nothing while alert notifications are switched off or while
        // locationManager.isHome is false.
        if (!NotificationOptions.alerts.isEnabled || !YoModel.locationManager.isHome) return

        // If notification 34 is no longer posted, for example swiped away or auto-cancelled on
        // tap, the remembered alert is dropped so it is neither cancelled again nor kept as
        // active.
        val hasNotification = hasActiveAlert()
        if (!hasNotification) {
            activeAlert = null
        }

        activeAlert?.let {
            val item = AppSettings.getSettings().find(it.id)

            // A shown alert is withdrawn once expired or once its stored item is read.
            if (it.isExpired || (item != null && item.isRead())) {
                notificationManager.cancel(34)
                activeAlert = null
            }
        }

        var alertToShow: WeatherAlert? = null
        val alertReport = location.weather.currentData
        print("checkHomeAlerts(), alertReport...\n$alertReport")
        if (alertReport != null && alertReport.sortedAlerts.isNotEmpty()) {
            // The loop does not break, so the last qualifying alert in sortedAlerts wins.
            for (alert in alertReport.sortedAlerts) {
                val item = AppSettings.getSettings().find(alert.id)
                // An alert qualifies only if it compares at or above "severe", has not expired,
                // and its stored item, if any, is neither read nor notified.
                if (AlertUtils.compareSeverity(alert.severity, "severe") >= 0
                    && !alert.isExpired
                    && (item == null || !item.isRead())
                    && (item == null || !item.isNotified())
                ) {
                    alertToShow = alert
                }
            }
        }

        // only single severe alert will be shown
        if (alertToShow  == null) {
            // With nothing to show, a notification with id 34 is removed unless its alert is
            // still active.
            if (activeAlert == null) {
                notificationManager.cancel(34)
            }
            return
        }

        alertToShow.let {
            val alertNotificationImageOrNull = AndroidImages.getOrNull(it.alertKey)
            // An image keyed by the alert itself is preferred, and the severity icon is the
            // fallback.
            val icon = alertNotificationImageOrNull ?: AndroidImages.get(AlertUtils.getIconName(it.severity))
            // The item is created when missing so that the notified flag has somewhere to be
            // stored.
            val item = AppSettings.getSettings().getOrCreateAlert(it)
            // Marking the alert notified makes the next check skip it, so it shows once.
            item.setNotified(true)
            activeAlert = it
            showNotification(it.title, it.summary, icon)
        }
    }

    private fun hasActiveAlert(): Boolean {
        // Notification 34 counts as active only while the system still lists it among this app's
        // posted notifications.
        for (notification in notificationManager.activeNotifications) {
            if (notification.id == 34) {
                return true
            }
        }
        return false
    }

    private fun onAlertInfoChange() {
        checkHomeAlerts2()
    }

    private fun onHomeAlertReportChange(report: AlertReport?) {
        checkHomeAlerts2()
    }

    private fun showNotification(title: String, summary: String?, icon: Int) {
        print("AlertNotificationController", "showNotification: $title, $summary")
        // Auto-cancel removes the notification on tap, which the next hasActiveAlert call then
        // detects.
        val notification  = NotificationCompat.Builder(context, "alerts")
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)

        NotificationChannels.createChannel(context, "alerts", LocaleManager.getString("Severe weather alerts"), null, NotificationManager.IMPORTANCE_DEFAULT)
        notification.setChannelId("alerts")
        notification.setSmallIcon(icon)


        // On devices where DeviceUtils.needsSpecialPermission() is true, the notification is
        // posted as the summary of group "alert".
        if (DeviceUtils.needsSpecialPermission()) {
            notification.setGroup("alert")
            notification.setGroupSummary(true)
        }

        val content = RemoteViews(context.packageName, R.layout.alert_notification)

        val themeId = NotificationOptions.theme
        val theme = ThemeSpec.FACTORY.of(themeId)

        // Each theme colour is optional, and a null colour leaves the layout's own colour in
        // place.
        val backgroundColorOrNull = theme.backgroundColor
        if (backgroundColorOrNull != null){
            val backgroundColor=backgroundColorOrNull
            RemoteViewUtils.setViewBackgroundColor(content, R.id.background, backgroundColor.toInt())
        }
        content.setTextViewText(R.id.top, title)
        val foregroundColorOrNull = theme.foregroundColor
        if (foregroundColorOrNull != null){
            val foregroundColor=foregroundColorOrNull
            content.setTextColor(R.id.top, foregroundColor.toInt())
        }
        // Tapping opens the activity built by RainIntentFactory, carrying the home location id.
        // Request code 39 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        val intent = RainIntentFactory.createIntent(context)
        intent.addCategory("alert_notification")
        intent.putExtra("alertLocationId", location.getLocationId())
        notification.setContentIntent(PendingIntents.getActivity2(context, 39, intent, PendingIntent.FLAG_UPDATE_CURRENT))

        content.setTextViewText(R.id.bottom, summary)
        val accentColorOrNull = theme.accentColor
        if (accentColorOrNull != null){
            val accentColor=accentColorOrNull
            content.setTextColor(R.id.bottom, accentColor.toInt())
        }

        // The custom RemoteViews are set together with the standard title, text and big-text
        // style.
        val b = notification
            .setContent(content)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(summary)
            )

        val nf = b.build()
        // Posting under the same id 34 replaces any alert notification already shown.
        notificationManager.notify(34, nf)
        Analytics2.logEvent("alert_notification", null)
    }

    fun start() {
        // check throws IllegalStateException on tablets, so the controller is never started there.
        check(!DeviceInfo.isTablet())
        location = Location3(YoModel.locationManager, "alertsNotification")
        // watch for home location weather changes to show push notification about
        location.selectById("#home")
        // Both listeners are registered before the first check, so later data or settings changes
        // trigger further checks.
        location.weather.dataSignal.listen(::onHomeAlertReportChange)
        AppSettings.getSettings().changeEvent.listen(::onAlertInfoChange)

        checkHomeAlerts2()
    }

    companion object {
    }
}
