/*
 * An image button for a location menu whose look follows focus and a hidden flag: hidden fades it
 * out, unfocused dims it, and focused shows it fully and runs the focus animation. The
 * constructor, focus changes and setHidden all lead into updateAlpha.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import app.ui4.FocusAnimator;

import yo.app.R;

public class LocationMenuButton extends ImageButton {

	private final FocusAnimator animator;
	private boolean hidden;

	public LocationMenuButton(Context context, AttributeSet attr) {
		super(context, attr);
		hidden = false;
		animator = new FocusAnimator(this, 1.2f, 120);
		// Starts in the unfocused animator state; the true second argument is passed only here, at
		// construction.
		animator.setFocused(false, true);
		updateAlpha();
	}

	private void updateAlpha() {
		// Hidden takes precedence over focus and leaves the animator state as it was.
		if (hidden) {
			animate().alpha(0);
		}
		else if (!isFocused()) {
			animate().alpha(0.3f);
			animator.setFocused(false, false);
		}
		else {
			animate().alpha(1);
			animator.setFocused(true, false);
		}
	}

	private LocationMenuView getMenuView() {
		// Requires the parent to be a LocationMenuView; any other parent fails the cast.
		return (LocationMenuView)getParent();
	}

	@Override
	public View focusSearch(int direction) {
		// Moving left from any button but delete returns focus to the navigation fragment
		if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button)
			return getMenuView().getNavigationFragment().getFocusedView();
		else
			return super.focusSearch(direction);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		updateAlpha();
	}

	public void setHidden(boolean hidden) {
		// Skips the alpha animation when the flag is unchanged.
		if (this.hidden == hidden)
			return;
		this.hidden = hidden;
		updateAlpha();
	}
}
