/*
 * Focus helpers for EditText that put the cursor after the existing text, with one variant also
 * calling the input method manager to toggle the soft keyboard.
 */
package ui.touch;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Tools for working with keyboard
 */
public abstract class KeyboardUtil {

    public static void focusWithCursorAtEnd(EditText editText) {
        Editable textObj = editText.getText();

        // A null or empty Editable skips setSelection, so the cursor is only moved when there is
        // text to move past.
        boolean isEmpty = textObj == null || TextUtils.isEmpty(textObj.toString());

        editText.requestFocus();
        if (!isEmpty) {
            int length = textObj.toString().length();
            // Places the cursor after the last character, at index equal to the length.
            editText.setSelection(length);
        }
    }

    public static void focusAndShowKeyboard(EditText editText) {
        Editable textObj = editText.getText();

        boolean isEmpty = textObj == null || TextUtils.isEmpty(textObj.toString());

        editText.requestFocus();
        if (!isEmpty) {
            int length = textObj.toString().length();
            editText.setSelection(length);
        }

        Context context = editText.getContext();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs after focus and selection so the keyboard is toggled for the field that now has
        // focus.
        inputMethodManager.toggleSoftInput(1, 0);
    }
}
