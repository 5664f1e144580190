/*
 * Builds an alert titled with a sad face and the given debug mark, saying this build does not suit
 * the device and offering a button that opens the store product page. The caller must show the
 * returned dialog.
 */
package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import app.locale.LocaleManager
import app.ui.openUri
import yo.lib.mp.model.StoreUtil

object IncompatibleVersionDialog {
    @JvmStatic
    fun createDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = ":( $debugMark"
        val message = LocaleManager.getString("This version of the app is not compatible with your device.") +
                " " +
                LocaleManager.getString("Please, install YoWindow from Google Play.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton(LocaleManager.getString("Open Google Play")
        ) { _, _ ->
            val uri = Uri.parse(StoreUtil.getProductPageUrl())
            activity.openUri(uri)
        }
        val dialog = builder.create()
        // Closing the dialog in any way, by the button, back key or outside touch, finishes the
        // host activity, so the activity never continues past this dialog.
        dialog.setOnDismissListener { activity.finish() }
        return dialog
    }
}
