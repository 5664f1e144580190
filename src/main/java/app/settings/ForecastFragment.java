/*
 * Lists the forecast providers for the home location as one radio group and saves the chosen
 * provider when the page stops. onCreateActions builds one row per provider item, with the row id
 * equal to its index in forecasts, and checks the row matching the stored "forecast" setting.
 * onGuidedActionClicked records the clicked provider, with "default" and "" turned into null.
 * onStop writes the choice back as "default" or the provider id and applies settings.
 */
package app.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.LocaleManager;

import app.weather2.AppSettings;

import app.weather.settings.ForecastSettingsViewModel;
import app.weather.settings.TextViewState;
import app.weather.settings.WeatherSettingsUtil;

import debug.DebugFlags;

import yo.app.R;

public class ForecastFragment extends BaseSettingsFragment {

	private List<TextViewState> forecasts;
	/**
	 * The provider id of the row matched at build time. It stays null if no row matched the stored
	 * setting.
	 */
	private String savedForecast;
	/**
	 * Null stands for the default provider.
	 */
	private String selectedForecast;
	private WeatherSettingsUtil locationManager;

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		DebugFlags flags = DebugFlags.instance;
		int i = (int)action.getId();
		String forecastProviderName = forecasts.get(i).title;
		if ("default".equals(forecastProviderName) || "".equals(forecastProviderName)) {
			forecastProviderName = null;
		}
		selectedForecast = forecastProviderName;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStop() {
		// With the subtitle hidden, nothing is saved.
		if (!isSubtitleVisible()) {
			super.onStop();
			return;
		}
		boolean providerChanged = savedForecast != selectedForecast;
		if (providerChanged) {
			// Null is stored as "default" to match how onCreateActions reads the setting, and
			// applySettings then applies the stored choice.
			String value = selectedForecast == null? "default": selectedForecast;
			AppSettings.setSelectedProvider("forecast", value);
			locationManager.applySettings();
		}
		super.onStop();
	}


	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		locationManager = new WeatherSettingsUtil();
		locationManager.loadLocation();
		// Which providers are listed depends on the home location's isSpecialLandscapeC flag.
		List<TextViewState> items = ForecastSettingsViewModel.getProviderItems(locationManager.getHomeLocationInfo().isSpecialLandscapeC());
		String rallelixProviderName = AppSettings.getProviderId("forecast");
		if (rallelixProviderName == null) {
			rallelixProviderName = "default";
		}
		for (int i = 0; i < items.size(); i++) {
			TextViewState item = items.get(i);
			String detail = item.text == null ? "" : item.text.toString();
			GuidedAction.Builder b = new GuidedAction.Builder(getActivity());
			// checkSetId(1) makes the rows one radio group, and the id i is the index later used
			// to look up forecasts.
			b.id(i).title(item.subtitle).checkSetId(1);
			GuidedAction action = b.description(detail).build();
			if (item.title.equals(rallelixProviderName)) {
				savedForecast = rallelixProviderName;
				selectedForecast = savedForecast;
				action.setChecked(true);
			}
			actions.add(action);
		}
		forecasts = items;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.getString("Weather forecast");
		String appName = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(),R.drawable.ic_settings_white_48dp);
		GuidanceStylist.Guidance a = new GuidanceStylist.Guidance(title, null, appName, icon);
		return a;
	}

	@Override
	public boolean isBackKeyEnabled() {
		return false;
	}

}
