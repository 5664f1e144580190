/*
 * Asks the user to turn on alarm notifications and decides when that request is due. On launch the
 * guide stamps the current time into the alarm-notification-guide option and shows a dialog that
 * the companion builds. Closing that dialog in any way finishes the guide. needsAlarmPrompt reads
 * the same timestamp to allow at most one prompt per 24 hours. It clears the timestamp to 0 once
 * both notifications and the "alarms" channel are enabled.
 */
package app.startup

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build

import androidx.appcompat.app.AlertDialog

import app.device.info.DeviceUtils
import app.guide.TimedGuide
import app.locale.LocaleManager
import app.time.TimeUtils
import audio.defaults.DefaultSounds

import yo.app.R
import yo.core.options.GeneralOptions

class AlarmClockGuide(host: StartupPromoChooser): TimedGuide(host) {

    private fun showDialog() {
        // The dialog needs an Activity, taken from the chooser's main fragment; requireActivity
        // throws if that fragment is not attached.
        val activity = (win as StartupPromoChooser).mainFragment.requireActivity()
        val builder = Companion.createAlarmDialog(activity, true)
        // Skip, Open Settings and a back-press cancel all end in a dismiss, so each way out of the
        // dialog finishes the guide.
        builder.setOnDismissListener { dialog -> onDialogDismissed(this, dialog) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onDialogDismissed(guide: AlarmClockGuide, dialog: DialogInterface) {
        guide.finish()
    }

    override fun onLaunch() {
        val time = TimeUtils.getCurrentTime()
        // The stamp is written before the dialog shows, so the 24-hour throttle counts from this
        // launch even if the user closes the dialog at once.
        GeneralOptions.instance.alarmNotificationGuide.timestamp = time
        showDialog()
    }

    companion object {
        private fun ignoreClick(d: DialogInterface, which: Int) {
        }

        private fun openAlarmSettings(activity: Activity, d: DialogInterface, which: Int) {
            DeviceUtils.openAppNotificationSettings(activity)
        }

        @JvmStatic
        fun createAlarmDialog(activity: Activity, includeSkip: Boolean): AlertDialog.Builder {
            val title = LocaleManager.getString("Alarm Clock")
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setMessage(
                LocaleManager.getString("Alarm Clock is not able to ring.") + " " +
                        LocaleManager.getString("Please, enable \"Alarm Clock\" notification")
            )
            dialogBuilder.setTitle(title)
            dialogBuilder.setIcon(R.drawable.ic_alarm_gray600_24dp)
            // Cancelable means back or an outside touch closes it, which still reaches any dismiss
            // listener the caller sets.
            dialogBuilder.setCancelable(true)

            // Conditionally add the Skip button
            if (includeSkip) {
                dialogBuilder.setNegativeButton(
                    LocaleManager.getString("Skip"),
                    ::ignoreClick
                )
            }

            // Add the Open Settings button
            dialogBuilder.setPositiveButton(
                LocaleManager.formatString("Open {0}", LocaleManager.getSettingsText()),
                { dialog, which -> openAlarmSettings(activity, dialog, which) }
            )

            return dialogBuilder
        }

        fun needsAlarmPrompt(context: Context): Boolean {
            // check android device version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            val defaultAlarm = DefaultSounds.queryAll(context.contentResolver, null, null, null)
            // When the query returns no default sounds, no prompt is given.
            if (defaultAlarm.size == 0) return false
            val notifs = DeviceUtils.areNotificationsEnabled2(context)
            val channelAlarm = DeviceUtils.isNotificationChannelEnabled(context, "alarms")
            // Only both checks together count as enabled. Writing 0 lets a later disable prompt
            // without waiting: either 0 reads as undefined, or now − 0 is far above a day.
            if (notifs && channelAlarm) {
                GeneralOptions.instance.alarmNotificationGuide.timestamp = 0
                return false
            }
            val now = TimeUtils.getCurrentTime()
            val last = GeneralOptions.instance.alarmNotificationGuide.timestamp
            // prompt at most once in 24 hours
            if (!TimeUtils.isUndefined(last) && (now - last < 86400000L)) return false
            return true
        }
    }
}
