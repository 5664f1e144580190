/*
 * A guide that asks for the exact-alarm permission. On launch it finishes at once if
 * AlarmScheduler reports an alarm as scheduled for the window's context. Otherwise it shows
 * AlarmPermissionDialog, whose callback opens the system screen that grants exact alarms to this
 * package. The shown dialog is held so onDispose can close it, and any dismissal finishes the
 * guide.
 */
package app.startup

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import app.guide.TimedGuide
import app.util.AlarmScheduler
import audio.ambient.AlarmPermissionDialog
import base.AndroidWindow

class ExactAlarmGuide(controller: StartupPromoChooser) : TimedGuide(controller) {
    private var dialog: AlertDialog? = null

    init {
        // The flag is set from construction, before any launch.
        launchRequested = true
    }

    override fun onLaunch() {
        val window = win.window as AndroidWindow
        val context = window.context
        // Already scheduled means no dialog is shown and the guide ends right away.
        if (AlarmScheduler.isScheduled(context)) {
            finish()
            return
        }
        showExactAlarmDialog()
    }

    override fun onDispose() {
        val dialog = dialog
        if (dialog == null) return
        dialog.dismiss()
        // Clearing the field makes a second dispose a no-op.
        this.dialog = null
        return
    }

    private fun showExactAlarmDialog() {
        val window = win.window as AndroidWindow
        val owner = window.fragment
        val context = owner.requireActivity()
        val dialog =
            AlarmPermissionDialog.create(
                activity = context,
                callback = {
                    openAlarmPermissionSettings(context)
                }
            )
        dialog.setOnDismissListener {
            onDialogDismiss(it)
        }
        // Stored before show() so onDispose can reach it while it is on screen.
        this.dialog = dialog
        dialog.show()
    }

    private fun openAlarmPermissionSettings(context: FragmentActivity) {
        // Throws IllegalStateException below API 31, where ACTION_REQUEST_SCHEDULE_EXACT_ALARM
        // does not exist.
        check(Build.VERSION.SDK_INT >= 31)
        val packageName = context.getPackageName()
        val intent = Intent(
            android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:$packageName")
        )
        context.startActivity(intent)
    }

    private fun onDialogDismiss(it: DialogInterface) {
        finish()
    }
}
