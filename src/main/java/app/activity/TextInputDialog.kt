package app.activity

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import app.locale.LocaleManager

/**
 * A dialog with one text field: OK hands the trimmed text to [onSubmit], unless it is empty;
 * Cancel, back or a touch outside calls [onCancel]. Its callers name the same members in two
 * ways (onCancel/cancelListener, onSubmit/okListener, create/createDialog).
 */
class TextInputDialog(private val activity: Activity) {
    var onCancel: (() -> Unit)? = null
    var onSubmit: ((String) -> Unit)? = null
    var cancelListener: (() -> Unit)? by this::onCancel
    var okListener: ((String) -> Unit)? by this::onSubmit

    /** [maxLines] is the text field's line count: 1 keeps it on a single line. */
    fun create(title: String, hint: String, text: String, maxLines: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        input.maxLines = maxLines
        input.isSingleLine = maxLines == 1
        input.setText(text)
        input.setSelection(input.text.length)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(LocaleManager.getString("OK"), null)
            .setNegativeButton(LocaleManager.getString("Cancel")) { d, _ -> d.cancel() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = input.text.toString().trim()
                if (value.isNotEmpty()) {
                    dialog.dismiss()
                    onSubmit?.invoke(value)
                }
            }
        }
        return dialog
    }

    fun createDialog(title: String, hint: String, text: String, maxLines: Int): AlertDialog = create(title, hint, text, maxLines)
}
