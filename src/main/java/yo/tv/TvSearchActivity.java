package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import yo.app.R;

/**
 * Hosts the TV search fragment and adapts remote keys to it. D-pad left with no results puts focus
 * on the search bar. The search key either opens a fresh search activity over existing results or
 * starts voice recognition.
 */
public class TvSearchActivity extends FragmentActivity {
	private TvSearchFragment searchFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_search_layout);
		searchFragment = (TvSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !searchFragment.hasSearchResults()) {
			searchFragment.focusSearchBar();
		}

		// The key still goes on to the default handling, so the press is not consumed.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		if (searchFragment.hasSearchResults()) {
			startActivity(new Intent(this, TvSearchActivity.class));
		} else {
			searchFragment.startRecognition();
		}
		return true;
	}
}
