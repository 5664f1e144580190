/*
 * Builds a non-cancelable alert saying both Full and Free editions are installed. Its single
 * button sends an ACTION_DELETE intent for the package yo.app.free, which asks the system to
 * uninstall it, and then finishes the activity. The caller must show the returned dialog.
 */
package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.locale.LocaleManager

object UninstallFreeDialog {
    @JvmStatic
    fun createUninstallDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = LocaleManager.getString("Uninstall \"YoWindow Free\"")
        // trimIndent() strips the shared indentation, so the two localized sentences appear on
        // separate lines with no leading spaces.
        val message = """
               ${LocaleManager.getString("You have both Full and Free editions of YoWindow installed.")}
               ${LocaleManager.getString("Please, uninstall YoWindow Free, to avoid the confusion.")}
               """.trimIndent()
        // Because the dialog can't be cancelled, the uninstall button is the only way to close it.
        builder.setMessage(message).setCancelable(false).setTitle(title)
            .setPositiveButton(LocaleManager.getString("Uninstall \"YoWindow Free\""),
                DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent("android.intent.action.DELETE", Uri.fromParts("package", "yo.app.free", null))
                    activity.startActivity(intent)
                    activity.finish()
                })
        val dialog = builder.create()
        return dialog
    }
}
