/*
 * Shows a Daydream help page with no actions. Its guidance stylist uses a custom layout and fills
 * the help TextView from an HTML string resource, resolving inline images through
 * DaydreamImageGetter.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.LocaleManager;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends BaseSettingsFragment {

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp);
		String title = LocaleManager.getString("Daydream");
		return new GuidanceStylist.Guidance(title, null, "Skyframe", icon);
	}

	/**
	 * Maps img sources "settings" and "daydream" to 24px drawables and returns null for any other
	 * source.
	 */
	private class DaydreamImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			int resourceId = R.drawable.ic_settings_white_24px;
			if (source.equals("settings")) {
				resourceId = R.drawable.ic_settings_white_24px;
			} else if(source.equals("daydream")) {
				resourceId = R.drawable.ic_settings_system_daydream_white_24px;
			} else {
				return null;
			}
			Drawable d = getResources().getDrawable(resourceId);
			// Html lays out image spans by the drawable's bounds, so they are set to its intrinsic
			// size; without bounds the image would have no size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	}

	@Override
	public GuidanceStylist onCreateGuidanceStylist() {
		return new GuidanceStylist() {
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
				// The base view is inflated from the layout returned by onProvideLayoutId, which
				// must contain a view with id help.
				View layout = super.onCreateView(inflater, container, guidance);
				TextView help = ((TextView)layout.findViewById(R.id.help));
				String text = getString(R.string.daydream_help);
				help.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT, new DaydreamImageGetter(), null));
				return layout;
			};

			// Replaces the default guidance layout with the daydream one that holds the help text
			// view.
			@Override
		    public int onProvideLayoutId() {
		        return R.layout.tv_daydream_guidance;
		    }
		};
	}


	@Override
	public boolean isBackKeyEnabled() {
		return false;
	}

}
