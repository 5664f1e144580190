/*
 * Shows a reminder dialog when temperature notifications are on in the app options but blocked by
 * the system. onLaunch builds the dialog through createReminderDialog, and the step finishes when
 * the dialog is dismissed. The positive button opens app notification settings when notifications
 * are off system-wide, or the prima channel's settings when only that channel is off. On every
 * dismissal the Remind Me Later checkbox decides the follow-up: ticked reschedules the offer, and
 * cleared stores -1, which StartupPromoChooser treats as never show again.
 */
package app.startup

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.device.info.DeviceUtils
import app.guide.TimedGuide
import app.locale.LocaleManager
import app.res.LayoutIds
import app.settings2.NotificationOptions
import app.model.StoreConfig
import base.AndroidWindow
import yo.app.R
import yo.core.options.GeneralOptions

class TemperatureNotificationStep(host: StartupPromoChooser): TimedGuide(host) {

    private fun showReminderDialog() {
        val window = host.window as AndroidWindow
        val context = window.context
        // The dismissal lambda finishes this step, so the step lasts exactly as long as the
        // dialog.
        val dialog = createReminderDialog(context) { onReminderDismissed(this) }.create()
        dialog.show()
    }

    override fun onLaunch() {
        showReminderDialog()
    }

    companion object {
        private fun onReminderDismissed(window: TemperatureNotificationStep) {
            window.finish()
        }

        private fun onOpenSettingsClick(context: Context, dialog: DialogInterface?, i: Int) {
            val systemEnabled = DeviceUtils.areNotificationsEnabled2(context)
            val prima = "prima"
            val channelEnabled = DeviceUtils.isNotificationChannelEnabled(context, prima)
            // The system-wide block is checked first and the channel second; with both enabled,
            // the app notification settings open anyway.
            if (!systemEnabled) {
                DeviceUtils.openAppNotificationSettings(context)
                return
            }
            if(!channelEnabled) {
                DeviceUtils.openChannelSettings(context, prima)
                return
            }
            DeviceUtils.openAppNotificationSettings(context)
        }

        private fun onReminderDismissedWithChoice(checkBox: CheckBox, dismissed: () -> Unit, dialog: DialogInterface) {
            if (checkBox.isChecked) {
                // Uses the same key that maybeShowPrompt reads through getOfferLaunchCount to
                // decide when the reminder returns.
                GeneralOptions.instance.scheduleOffer("temperatureNotificationMissing", 2)
            } else {
                // With -1, maybeShowPrompt skips this step on every later launch.
                GeneralOptions.setOfferLaunchCount("temperatureNotificationMissing", -1L)
            }
            dismissed()
        }


        fun isReminderNeeded(): Boolean {
            // All three must hold: notifications enabled in NotificationOptions, blocked by the
            // system, and a store build that supports notifications.
            return NotificationOptions.enable && NotificationOptions.systemBlocked && StoreConfig.supportsNotifications()
        }

        /**
         * Returns the builder without creating it; showReminderDialog creates and shows the
         * dialog.
         */
        fun createReminderDialog(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(context, LayoutIds.alertCheckbox, null)
            val checkBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
            checkBox.apply {
                // Ticked by default, so dismissing without touching it keeps the reminder
                // scheduled.
                isChecked = true
                text = LocaleManager.getString("Remind Me Later")
            }

            val title = LocaleManager.getString("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context).apply {
                setMessage(LocaleManager.getString("Cause: notifications were disabled for YoWindow.")
                            + "\n                    \n" + LocaleManager.getString("Enable notifications to display the temperature."))
                setTitle(title)
                setIcon(yo.lib.mp.model.mp.R.drawable.ic_yowindow_circle_icon)
                setCancelable(true)
                setView(view)
                setPositiveButton(LocaleManager.formatString("Open {0}", LocaleManager.getString("Notification Settings"))) { dialog, i ->
                    onOpenSettingsClick(context, dialog, i)
                }
                // AlertDialog dismisses after the positive button and on cancel too, so the
                // checkbox choice is saved whichever way the dialog closes.
                setOnDismissListener { dialog -> onReminderDismissedWithChoice(checkBox, dismissed, dialog) }
            }
            return builder
        }

    }

}
