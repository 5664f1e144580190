package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the navigation_fragment layout; it holds the fragment that inflated it so that the
 * views inside can reach it.
 */
public class NavigationView extends FrameLayout {
	public NavigationFragment fragment;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
