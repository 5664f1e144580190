package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import yo.app.R;

/**
 * The menu of the focused location row: its delete, move up, move down and extra buttons.
 */
public class LocationMenuView extends LinearLayout {
	public LocationMenuButton deleteButton;
	public LocationMenuButton moveUpButton;
	public LocationMenuButton moveDownButton;
	public LocationMenuButton extraButton;

	public LocationMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		deleteButton = (LocationMenuButton) findViewById(R.id.delete_button);
		moveUpButton = (LocationMenuButton) findViewById(R.id.move_up_button);
		moveDownButton = (LocationMenuButton) findViewById(R.id.move_down_button);
		extraButton = (LocationMenuButton) findViewById(R.id.extra_button);
	}

	/** The fragment of the NavigationView this menu lies in. */
	public NavigationFragment getNavigationFragment() {
		View view = this;
		while (!(view instanceof NavigationView)) {
			view = (View) view.getParent();
		}
		return ((NavigationView) view).fragment;
	}
}
