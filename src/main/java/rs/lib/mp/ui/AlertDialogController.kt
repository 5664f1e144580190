/*
 * Wraps a platform AlertDialog behind the MessageDialog interface. Each show builds a fresh dialog
 * from the inherited title, message, buttons and cancelable flag, and keeps it so hide can reach
 * it. Button clicks run the button action first and then dismiss, and dismissal reports back
 * through dismissCallback.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class AlertDialogController(private val context: Context): MessageDialog() {

    /**
     * Holds only the dialog from the latest show; it stays null until show is called, so hide does
     * nothing before then.
     */
    private var dialog: Dialog? = null

    /**
     * Hide dialog.
     */
    override fun hide() {
        dialog?.hide()
    }

    override fun show() {
        val builder = AlertDialog.Builder(context)
        builder
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)

        // Buttons left null are not added, so a dialog with neither button has none.
        positiveButton?.let { b ->
            builder.setPositiveButton(b.text) { dialog, which ->
                b.action?.invoke()
                if (b.dismissOnClick) dialog.dismiss()
            }
        }
        neutralButton?.let { b ->
            builder.setNeutralButton(b.text) { dialog, which ->
                b.action?.invoke()
                if (b.dismissOnClick) dialog.dismiss()
            }
        }
        val dlg = builder.create()

        // Inside this lambda, this is the controller, so callers receive the controller rather
        // than the platform dialog.
        dlg.setOnDismissListener { dismissCallback?.invoke(this) }
        // The builder always allows cancelling by the back key, while touching outside depends on
        // the inherited cancelable flag.
        dlg.setCanceledOnTouchOutside(cancelable)
        dlg.show()
        // Replaces any earlier dialog reference without dismissing it.
        dialog = dlg
    }
}
