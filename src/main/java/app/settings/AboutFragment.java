/*
 * Shows a read-only About page with no actions: a localized "About" title, a "Version: " line
 * built from the device version name, and the about icon.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.LocaleManager;

import device.DeviceInfo;

import pelbevik.IconResources;

@SuppressLint("NewApi")
public class AboutFragment extends BaseSettingsFragment {

	@Override
	public void onCreateActions(List<GuidedAction> items, Bundle savedInstanceState) {
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.getString("About");
		String version = "Version: " + DeviceInfo.INSTANCE.getVersionName();
		Drawable icon = ContextCompat.getDrawable(getActivity(), IconResources.ABOUT_ICON);
		GuidanceStylist.Guidance result = new GuidanceStylist.Guidance(title,version, null, icon);
		return result;
	}

	/**
	 * Returns false unconditionally, since this page keeps no selection that could need confirming
	 * on back.
	 */
	@Override
	public boolean isBackKeyEnabled() {
		return false;
	}

}
