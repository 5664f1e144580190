package resources

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener

/**
 * What a screen that opens the color picker hears back: the picked color (the dialog's id and the
 * color) and the dismissal; the picker calls the listener by its own names.
 */
interface ItemListener : ColorPickerDialogListener {
    fun onItemSelected(position: Int)

    fun onItemMoved(index: Int, recipient: Int)

    override fun onColorSelected(dialogId: Int, color: Int) = onItemMoved(dialogId, color)

    override fun onDialogDismissed(dialogId: Int) = onItemSelected(dialogId)
}
