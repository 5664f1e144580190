/*
 * Builds a vertical two-line row in code: a title text with a summary text below it, and the
 * summary starts hidden. setSummary keeps the summary's visibility in step with its text, so a row
 * without a summary takes only the title's height. getSummary returns the summary view itself
 * rather than its text.
 */
package yo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: its title and, under it, the summary of the value chosen (hidden while empty).
 */
public class PropertyView extends LinearLayout {
    private final TextView titleView;
    private final TextView summaryView;

    public PropertyView(Context context) {
        this(context, null);
    }

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        addView(titleView);
        summaryView = new TextView(context);
        summaryView.setVisibility(GONE);
        addView(summaryView);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public TextView getSummary() {
        return summaryView;
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Changes only the top and bottom padding and keeps the current left and right padding.
     */
    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }
}
