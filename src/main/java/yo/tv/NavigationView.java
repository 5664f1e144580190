package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root view of the navigation_fragment layout, the place menu beside the list; it holds the fragment
 * that inflated it so that the views inside can reach it.
 */
public class NavigationView extends LinearLayout {
	public NavigationFragment fragment;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
