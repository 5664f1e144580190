/*
 * Shows AlertDialogs for an Activity and reports the user's choice only through the callbacks it
 * is given: a yes/no consent prompt, a titled warning with OK and Cancel, and an unlock prompt.
 */
package app.ui3

import android.app.Activity
import android.app.AlertDialog
import app.callback.Callback2
import app.locale.LocaleManager
import app.store.UnlockDialog
import java.util.Locale

object DialogHelper {

    fun showConsentDialog(
        activity: Activity,
        message: String?,
        agreeCallback: Callback2,
        disagreeCallback: Callback2,
        cancelCallback: Callback2
    ) {
        val dialog = AlertDialog.Builder(activity).apply {
            setMessage(message)
            setPositiveButton(LocaleManager.getString("Yes")) { _, _ ->
                agreeCallback.invoke()
            }
            setNegativeButton(LocaleManager.getString("No")) { _, _ ->
                disagreeCallback.invoke()
            }
            // This listener runs on back press or an outside tap. The Yes and No buttons dismiss
            // rather than cancel, so a button press never also runs cancelCallback.
            setOnCancelListener {
                cancelCallback.invoke()
            }
        }.create()
        dialog.show()
    }

    fun showWarningDialog(
        activity: Activity,
        message: String?,
        agreeCallback: Callback2
    ) {
        val warning = LocaleManager.getString("Warning").uppercase(Locale.getDefault())
        AlertDialog.Builder(activity).apply {
            setMessage(message)
            setTitle(warning)
            setPositiveButton("OK") { _, _ ->
                agreeCallback.invoke()
            }
            // No cancel listener is set, so Cancel only closes the dialog, and agreeCallback runs
            // only on OK.
            setNegativeButton(LocaleManager.getString("Cancel")) { dialog, _ ->
                dialog.cancel()
            }
        }.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val unlockDialog = UnlockDialog(activity, -1)
        val dialog = unlockDialog.buildDialog(
            LocaleManager.getString("Get Full Version"),
            LocaleManager.getString("All weather stations available in Full Version of YoWindow"),
            LocaleManager.getString("Unlock weather station")
        )
        // The handler dismisses the dialog built above, so it is assigned after buildDialog
        // returns and before show.
        unlockDialog.onConfirm = {
            dialog.dismiss()
        }
        dialog.show()
    }
}
