/*
 * Frame layout that lets outside listeners steer D-pad focus. One listener may pick the next view
 * in focusSearch; the other decides how focus enters the children and hears which child took
 * focus. Either listener may be unset, and then the default FrameLayout behavior applies.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {

	public interface OnFocusSearchListener {
		View onFocusSearch(View focused, int direction);
	}

	public interface OnChildFocusListener {
		boolean onRequestFocus(int direction, Rect previouslyFocusedRect);
		void onChildFocus(View child, View focused);
	}

	private OnFocusSearchListener focusSearchListener;
	private OnChildFocusListener childFocusListener;

	public TvRootFragmentLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnChildFocusListener(OnChildFocusListener l) {
		childFocusListener = l;
	}

	public void setOnFocusSearchListener(OnFocusSearchListener l) {
		focusSearchListener = l;
	}

	@Override
	public View focusSearch(View focused, int direction) {
		View i = null;
		if (focusSearchListener != null) {
			i = focusSearchListener.onFocusSearch(focused, direction);
		}
		// A null answer from the listener falls back to the normal search, so the listener need
		// only handle the directions it cares about.
		return i != null ? i : super.focusSearch(focused, direction);
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		if (childFocusListener != null) {
			// When a child focus listener is set, its answer fully replaces the default descendant
			// search.
			return childFocusListener.onRequestFocus(direction, previouslyFocusedRect);
		}
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	/**
	 * The child of this group that is or contains the focusable view that had or will have focus.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		// super runs first, so the focus chain is already updated when the listener is told.
		super.requestChildFocus(child, focused);
		if (childFocusListener != null) {
			childFocusListener.onChildFocus(child, focused);
		}
	}
}
