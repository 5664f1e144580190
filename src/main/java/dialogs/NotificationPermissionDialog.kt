/*
 * Shows a fresh alert on each show() call, saying notifications are blocked. Its single button
 * puts the localized settings word into "Open {0}" and opens the app's notification settings.
 */
package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import app.device.info.DeviceUtils
import app.locale.LocaleManager

class NotificationPermissionDialog(private val activity: Activity) {

    fun show() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(LocaleManager.getString("YoWindow was not allowed to post notifications.") + " " + LocaleManager.getString("Enable notifications in YoWindow system settings."))
        builder.setPositiveButton(
            LocaleManager.formatString("Open {0}", LocaleManager.getSettingsText()),
            DialogInterface.OnClickListener { _, i -> DeviceUtils.openAppNotificationSettings(activity) })
        builder.create().show()
    }
}
