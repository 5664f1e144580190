/*
 * Intercepts the back key in onKeyPreIme, before the input method handles it, and passes the
 * listener the field's current text as a string, with an empty string for null text. With no
 * listener set, or when the listener answers false, the key goes on to the default handling.
 */
package yo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text that tells its listener when the keyboard's back key closes it; the listener's
 * true answer consumes the key.
 */
public class EditTextWithBackListener extends AppCompatEditText {

    public interface OnImeBackListener {
        boolean onImeBack(EditTextWithBackListener editText, String text);
    }

    private OnImeBackListener onImeBackListener;

    public EditTextWithBackListener(Context context) {
        super(context);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back reaches the listener, so one press calls it once. The press
        // itself always goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBackListener != null) {
            CharSequence text = getText();
            if (onImeBackListener.onImeBack(this, text == null ? "" : text.toString())) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
