/*
 * Same selection-driven animation as LocationNavigationTextView, but with 1.2f and 120 and a
 * dimmer unfocused alpha of 0.2f.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.ui4.FocusAnimator;

public class LocationSearchResultTextView  extends TextView {

	private final FocusAnimator animator;

	private boolean selected;


	public LocationSearchResultTextView(Context context, AttributeSet attr) {
		super(context, attr);
		animator = new FocusAnimator(this, 1.2f, 120);
		animator.pivotCenter = true;
		animator.unfocusedAlpha = 0.2f;
		animator.setFocused(false, true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Reset only when the bounds change, so scaling grows from the left middle of the
			// text.
			setPivotX(0);
			setPivotY(getMeasuredHeight()/2);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		if (this.selected == selected) return;
		this.selected = selected;
		animator.setFocused(selected, false);
	}
}
