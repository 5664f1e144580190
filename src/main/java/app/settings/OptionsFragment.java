/*
 * Builds the main settings menu and sends each click to a sub-page, the system daydream screen, or
 * an activity result. Every row gets a fixed numeric id, and onGuidedActionClicked switches on
 * that id, so the display order comes only from the order of actions.add. The daydream and water
 * rows are added only when their conditions hold, so their fields can stay null. onStart refreshes
 * row descriptions, so values changed on a sub-page show when the user returns.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.model.StoreConfig;

import java.util.List;

import app.locale.LocaleManager;
import yo.core.location.LocationManager;
import app.core.UnitSystemManager;
import app.device.info.DeviceUtils;
import app.analytics.Logger;
import app.weather2.AppSettings;

import debug.DebugFlags;

import rs.core.MpLoggerKt;

import yo.app.R;
import yo.core.options.GeneralOptions;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.SoundOptions;

@SuppressLint("NewApi")
public class OptionsFragment extends BaseSettingsFragment {
	/**
	 * These rows are kept so onStart can update their descriptions. daydreamItem and waterItem
	 * stay null when their rows are not added.
	 */
	private GuidedAction daydreamItem;
	private GuidedAction waterItem;
	private GuidedAction unitsItem;
	private GuidedAction weatherItem;
	private GuidedAction aboutItem;
	private GuidedAction reportItem;
	private GuidedAction soundItem;
	private GuidedAction screensaverItem;

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// Id 1 is added only when the store config allows daydreams.
		if (StoreConfig.isDaydreamAvailable()) {
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(1).title(LocaleManager.getString("Daydream"));
			builder.description(LocaleManager.getString("Set As Daydream"));
			daydreamItem = builder.build();
			actions.add(daydreamItem);
		}

		YoModel model = YoModel.INSTANCE;
		LocationManager locationManager = model.getLocationManager();
		// The variable named locationId holds the landscape id resolved from the selected
		// location.
		String locationId = model.getLandscapeManager().resolveLandscapeIdForLocationId(locationManager.getSelectedLocationId());
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(locationId);
		// The checks short-circuit, so the manifest is read only when landscape info exists and
		// reports one. The row is added only when its default view defines water.
		boolean hasWaterSection = landscapeInfo != null && landscapeInfo.hasManifest && landscapeInfo.getManifest().getDefaultView().getWater() != null;
		if (hasWaterSection) {
			String waterStatus = GeneralOptions.instance.isShowWaterInPhotoLandscapes() ? LocaleManager.getString("On") : LocaleManager.getString("Off");

			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(9).title(LocaleManager.getString("Water"));
			builder.description(waterStatus);
			waterItem = builder.build();
			actions.add(waterItem);
		}

		String unitsSummary = formatUnits();
		{
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(2).title(LocaleManager.getString("Units"));
			builder.description(unitsSummary);
			unitsItem = builder.build();
			actions.add(unitsItem);
		}

		String providersStatus = formatWeatherProviders();
		{
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(5).title(LocaleManager.getString("Weather"));
			builder.description(providersStatus);
			weatherItem = builder.build();
			actions.add(weatherItem);
		}

		String soundVolume = formatVolume();
		{
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(3).title(LocaleManager.getString("Sound"));
			builder.description(soundVolume);
			soundItem = builder.build();
			actions.add(soundItem);
		}

		// The screensaver row shows On when the keep-screen-on option is set.
		String screensaverStatus = GeneralOptions.instance.isKeepScreenOn() ? LocaleManager.getString("On") : LocaleManager.getString("Off");
		{
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(10).title(LocaleManager.getString("Disable screensaver"));
			builder.description(screensaverStatus);
			screensaverItem = builder.build();
			actions.add(screensaverItem);
		}

		{
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(7).title(LocaleManager.getString("About"));
			aboutItem = builder.build();
			actions.add(aboutItem);
		}

		{
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id(8).title(LocaleManager.getString("Send report"));
			reportItem = builder.build();
			actions.add(reportItem);
		}
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.getString("Options");
		// When the localized text equals "Options", the title becomes "Settings"; any other
		// translation is kept as is.
		if (title.equals("Options")) {
			title = "Settings";
		}
		String appName = this.getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(this.getActivity(),R.drawable.ic_settings_white_48dp);
		GuidanceStylist.Guidance a = new GuidanceStylist.Guidance(title, null,appName, icon);
		return a;
	}

	@Override
	public boolean isBackKeyEnabled() {
		return false;
	}

	private void openAboutPage() {
		// Each sub-page is pushed on the parent fragment manager. On return, this page's onStart
		// refreshes its descriptions.
		GuidedStepSupportFragment.add(getParentFragmentManager(), new AboutFragment());
	}

	private void openWeatherPage() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherFragment());
	}

	private void openWaterPage() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WaterFragment());
	}

	private void openUnitsPage() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitsFragment());
	}

	private void openSoundPage() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new SoundSettingsFragment());
	}

	private void openScreensaverPage() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new ScreensaverFragment());
	}

	private void finishWithOk() {
		Activity activity = getActivity();
		// The two finish helpers differ only in the result code passed to setResult and the toast
		// text.
		activity.setResult(12);
		activity.finish();
		Toast.makeText(getActivity(), LocaleManager.getString("OK"), Toast.LENGTH_SHORT).show();
	}

	private void finishWithThanks() {
		Activity activity = getActivity();
		activity.setResult(5);
		activity.finish();
		Toast.makeText(getActivity(), LocaleManager.getString("Thank you!"), Toast.LENGTH_SHORT).show();
	}

	private void doNothing() {}

	private void logLocations() {
		Logger.e("onLocations()");
	}

	private void openDaydreamSettings() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Opens the TV settings daydream screen by explicit component. A missing activity
			// shows an "Error" toast, and any other exception is logged and the in-app
			// DaydreamFragment help page is pushed instead.
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			Activity activity = getActivity();
			activity.startActivity(intent);
			DeviceUtils.canHandleIntent(activity, intent);
		}
		catch (ActivityNotFoundException e) {
			MpLoggerKt.p("TV Daydream activity not found");
			String text = LocaleManager.getString("Error");
			Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			DebugFlags.logError("TV Daydream activity crashed", e + ", trace...\n" + MpLoggerKt.formatStackTrace(e));
			GuidedStepSupportFragment.add(getParentFragmentManager(), new DaydreamFragment());
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The cases match the ids given in onCreateActions. An id with no case reaches only the
		// super call.
		switch ((int)action.getId()) {
			case 1:
				openDaydreamSettings();
				break;
			case 2:
				openUnitsPage();
				break;
			case 3:
				openSoundPage();
				break;
			case 4:
				logLocations();
				break;
			case 5:
				openWeatherPage();
				break;
			case 6:
				doNothing();
				break;
			case 7:
				openAboutPage();
				break;
			case 8:
				finishWithThanks();
				break;
			case 9:
				openWaterPage();
				break;
			case 10:
				openScreensaverPage();
				break;
			case 11:
				finishWithOk();
				break;
		}
		super.onGuidedActionClicked(action);
	}

	private String formatUnits() {
		return UnitSystemManager.unitSummary();
	}

	private String formatWeatherProviders() {
		String currentWeatherProviderName = AppSettings.getRequestProvider("current");
		String forecastWeatherProviderName = AppSettings.getRequestProvider("forecast");
		// The two provider descriptions are joined with " / ", current first and forecast second.
		String summary = WeatherFragment.describeSource(currentWeatherProviderName) + " / " + WeatherFragment.describeSource(forecastWeatherProviderName);
		return summary;
	}

	private String formatVolume() {
		float volume = SoundOptions.INSTANCE.getVolume();
		// The volume is truncated, not rounded; for example, 0.755 gives 75.5, then 75, then
		// "75%".
		String soundVolume = ((int) (volume * 100)) + "%";
		return soundVolume;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The refresh is skipped when the subtitle is hidden.
		if (!isSubtitleVisible()) return;
		// unitsItem needs no null check because its row is always built; the other rows are
		// checked.
		unitsItem.setDescription(formatUnits());
		if (weatherItem != null) {
			weatherItem.setDescription(formatWeatherProviders());
		}
		if (soundItem != null) {
			soundItem.setDescription(formatVolume());
		}
		if (waterItem != null) {
			waterItem.setDescription(GeneralOptions.instance.isShowWaterInPhotoLandscapes() ? LocaleManager.getString("On") : LocaleManager.getString("Off"));
		}
		if (screensaverItem != null) {
			screensaverItem.setDescription(GeneralOptions.instance.isKeepScreenOn() ? LocaleManager.getString("On") : LocaleManager.getString("Off"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
