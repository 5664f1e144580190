package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Linear layout whose focus search can be overridden by a listener; the child-focus listener
 * setter stores nothing.
 */
public class NavigationContentLayout extends LinearLayout {

	public interface OnChildFocusListener {
	}

	private OnFocusSearchListener focusSearchListener;

	public NavigationContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChildFocusListener(OnChildFocusListener l) {
	}

	public void setOnFocusSearchListener(OnFocusSearchListener l) {
		focusSearchListener = l;
	}

	@Override
	public View focusSearch(View focused, int direction) {
		View result = null;
		if (focusSearchListener != null) {
			result = focusSearchListener.onFocusSearch(focused, direction);
		}
		// A null answer from the listener, or no listener, falls back to the default focus search.
		return result != null ? result : super.focusSearch(focused, direction);
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	/**
	 * The child of this group that is or contains the focusable view that had or will have focus.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
	}

	/**
	 * Supplies the view to focus next; returning null falls back to the default search.
	 */
	public interface OnFocusSearchListener {
		View onFocusSearch(View focused, int direction);
	}
}
