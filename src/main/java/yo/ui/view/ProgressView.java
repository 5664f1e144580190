package yo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import yo.app.R;

/**
 * A spinning progress indicator with a line of text under it ("Please wait...").
 */
public class ProgressView extends LinearLayout {
    private final TextView textView;
    private boolean cancelable = true;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(R.id.progress_bar);
        addView(progressBar);
        textView = new TextView(context);
        textView.setId(R.id.progress_text);
        textView.setGravity(Gravity.CENTER);
        addView(textView);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * Whether the user may dismiss the wait (by going back) while this view shows.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
