/*
 * A text view whose selected state, not its focus, drives a FocusAnimator built with 1.4f and 120
 * and an unfocused alpha of 0.3f. On each layout change its pivot moves to the left edge at half
 * height.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.ui4.FocusAnimator;

public class LocationNavigationTextView extends TextView  {

	private final FocusAnimator animator;

	private boolean selected;


	public LocationNavigationTextView(Context context, AttributeSet attr) {
		super(context, attr);

		animator = new FocusAnimator(this, 1.4f, 120);
		animator.pivotCenter = true;
		animator.unfocusedAlpha = 0.3f;
		animator.setFocused(false, true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			setPivotX(0);
			setPivotY(getMeasuredHeight()/2);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		// Repeated calls with the same value are ignored; super.setSelected is not called here.
		if (this.selected == selected) return;
		this.selected = selected;
		animator.setFocused(selected, false);
	}
}
