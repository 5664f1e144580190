/*
 * Builds, without showing, a cancelable dialog that asks for the permission to set alarms, with an
 * icon and a single Next button. Next runs the optional callback, and the caller shows the
 * returned dialog.
 */
package audio.ambient

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.locale.LocaleManager
import yo.app.R

object AlarmPermissionDialog {
    @JvmStatic
    fun create(activity: Activity, callback: (() -> Unit)?): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(LocaleManager.translate("YoWindow requires a permission to set alarms."))
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
        builder.setCancelable(true)
        // With a null callback, Next only closes the dialog.
        builder.setPositiveButton(LocaleManager.translate("Next")) { dialog, which -> onNextClicked(callback, dialog, which) }
        val dialog = builder.create()
        builder.setOnCancelListener { onCancelled(it) }
        return dialog
    }

    private fun onNextClicked(callback: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        callback?.invoke()
    }

    private fun onCancelled(dialog: DialogInterface) {
    }
}
