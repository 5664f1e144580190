/*
 * Lists the current-weather providers for the home location as one radio group, shows each
 * provider's cached temperature and condition icon, and stores the chosen provider.
 * onCreateActions builds one row per provider item, with the row id equal to its index in
 * providers, and records the row that matches the stored setting. onStart starts one
 * ForecastLoadTask per provider under a single CompositeTask; as each task ends, providerListener
 * finds its row and updateProviderItem rebuilds that row from the weather cache. On back,
 * isBackKeyEnabled may first offer rallelix forecasts and then ask per location before saving.
 * onStop saves any remaining change and cancels loading.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import util.ItemFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import runtime.Clock;
import app.location2.LocationInfo;
import app.locale.LocaleManager;
import app.time.TimeUtils;
import app.weather.settings.CurrentWeatherProviderListController;
import app.weather.settings.LabeledIcon;
import app.weather.settings.TextViewState;
import app.weather.settings.WeatherSettingsUtil;
import app.weather2.AppSettings;
import app.weather2.ForecastLoadTask;
import app.weather2.WeatherFormatter;
import app.weather2.WeatherIconPicker;
import app.weather2.WeatherRequest;
import app.weather2.WeatherState;

import weather2.CurrentWeather;
import weather2.WeatherCache;
import weather2.WeatherRecord;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.task.CompositeTask;
import rs.core.task.Task2;
import rs.core.task.TaskEvent;

import astro.SolarPositionCalc;
import debug.DebugFlags;
import pelbevik.IconResources;

import yo.app.R;

public class CurrentWeatherFragment extends BaseSettingsFragment {

	/**
	 * Runs when the whole composite ends. It detaches itself and clears loadingTask, so a later
	 * startLoadingProviders can build a new composite.
	 */
	private ObjectEventListener finishListener = new ObjectEventListener() {
		public void onLoadingFinished(Event e) {
			if (finishListener == null || loadingTask == null) return;
			loadingTask.onFinishSignal.remove(finishListener);
			loadingTask = null;
		}

		@Override
		public void onEvent(Object o) {
			onLoadingFinished((Event) o);
		}
	};

	private ObjectEventListener providerListener = new ObjectEventListener() {
		
		// Called once per provider task. A null client param maps back to the "default" row;
		// otherwise the row whose title equals the param is refreshed.
		public void onProviderTaskFinished(TaskEvent e) {
			if (isStopped) return; // already stopped - not interested in further result processings
			ForecastLoadTask t = (ForecastLoadTask)e.getTask();
			// The listener is removed from the finished task so that task holds no reference to
			// this fragment.
			t.onFinishSignal.remove(this);
			final WeatherRequest request = t.getRequest();
			int i = ItemFinder.indexOf(providers, new ItemFinder.Matcher() {

				@Override
				protected boolean matches() {
					if (request.getClientParam() == null) {
						return "default".equals(((TextViewState)element).title);
					}
					else {
						return ((TextViewState)element).title.equals(request.getClientParam());
					}
				}
			});
			updateProviderItem(i);
		}

		@Override
		public void onEvent(Object o) {
			onProviderTaskFinished((TaskEvent) o);
		}
	};

	private WeatherSettingsUtil locationManager;
	private WeatherIconPicker weatherIcons;
	private SolarPositionCalc sunCalculator;
	private boolean isNight;
	private List<TextViewState> providers;
	/**
	 * The provider id of the row matched when the list was built. It stays null if no row matched.
	 */
	private String savedProvider;
	/**
	 * Null stands for the default provider, the same as a clicked "default" or "" title.
	 */
	private String selectedProvider;
	/**
	 * Stays -1 until a row matches the stored provider or is clicked. Both isSelectionChanged and
	 * showProviderDialog rely on it.
	 */
	private int selectedIndex = -1;
	private boolean isStopped;
	private CompositeTask loadingTask;
	/**
	 * Set only when the forecast offer is accepted. It makes saveSelection(true) also clear the
	 * "forecast" setting.
	 */
	private boolean isForecastEnabled;
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		locationManager = new WeatherSettingsUtil();
		// The location must be loaded before the home location info and location id are read.
		// requireNonNull throws if there is no home location.
		locationManager.loadLocation();
		weatherIcons = new WeatherIconPicker();
		long time = TimeUtils.getCurrentTime();
		LocationInfo homeInfo = Objects.requireNonNull(locationManager.getHomeLocationInfo());
		// Night is computed once from the current time and is reused for every row's icon.
		isNight = isNightAt(time, homeInfo);
		List<TextViewState> items = CurrentWeatherProviderListController.createProviderItems();
		String currentProviderName = AppSettings.getProviderId("current");
		if (currentProviderName == null) {
			currentProviderName = "default";
		}
		for (int i = 0; i < items.size(); i++) {
			TextViewState item = items.get(i);
			// For example, subtitle "Alpha" with text "beta" gives the title "Alpha ( beta )". A
			// null text leaves only the subtitle.
			String extraTitle = item.text == null ? "" : " ( " + item.text.toString() + " )";
			String title = item.subtitle + extraTitle;
			GuidedAction.Builder b = new GuidedAction.Builder(getActivity());
			// checkSetId(1) puts every row in the same radio set, so checking one row unchecks the
			// others.
			b.id(i).title(title).checkSetId(1);
			GuidedAction action = b.description("").build();
			// Only the row matching the stored provider sets savedProvider; if none matches it
			// stays null and no row starts checked.
			if (item.title.equals(currentProviderName)) {
				savedProvider = currentProviderName;
				selectedProvider = savedProvider;
				selectedIndex = i;
				action.setChecked(true);
			}
			// Each row starts with a progress drawable, which updateProviderItem replaces once
			// weather for that provider is available.
			Drawable progressDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.progress_drawable);
			action.setIcon(progressDrawable);
			actions.add(action);
		}
		providers = items;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.getString("Current weather");
		String appName = this.getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(this.requireContext(),R.drawable.ic_settings_white_48dp);
		GuidanceStylist.Guidance response = new GuidanceStylist.Guidance(title, null, appName, icon);
		return response;
	}

	/**
	 * saveSelection(true) clears the "current" setting, and also the "forecast" one when forecasts
	 * were just enabled, before storing the choice. saveSelection(false) only stores it.
	 */
	private void saveSelection(boolean saveForecast) {
		String provider = selectedProvider;
		if (saveForecast) {
			locationManager.clearSetting("current");
			if (isForecastEnabled) {
				locationManager.clearSetting("forecast");
			}
		}
		AppSettings.setSelectedProvider("current", provider == null ? "default" : provider);
	}

	@Override
	public boolean isBackKeyEnabled() {
		// A null selection is compared as "default", the way it is stored.
		if (isSelectionChanged()) {
			// The forecast offer comes first. Its Yes and No handlers then continue into
			// confirmProviderChange, so at most one dialog is on screen at a time.
			if (shouldOfferForecast()) {
				showForecastDialog();
				return true;
			}
			else if (!confirmProviderChange()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, saved "default" with a null selection compares "default" to "default", which is
	 * no change. Saved "default" with "rallelix" selected is a change.
	 */
	private boolean isSelectionChanged() {
		String selected = selectedProvider == null ? "default" : selectedProvider;
		return savedProvider == null ? selectedIndex >= 0 : !savedProvider.equals(selected);
	}

	/**
	 * Returns false after opening the per-location dialog when a "current" setting is present;
	 * that dialog's buttons save and close. Otherwise it saves without clearing and returns true.
	 */
	private boolean confirmProviderChange() {
		if (locationManager.getSettingValue("current") != null) {
			showProviderDialog();
			return false;
		}
		saveSelection(false);
		return true;		
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		DebugFlags flags = DebugFlags.instance;
		int i = (int)action.getId();
		String providerName = providers.get(i).title;
		// Both "default" and an empty title become null, so either one is saved as "default".
		if ("default".equals(providerName) || "".equals(providerName)) {
			providerName = null;
		}
		selectedProvider = providerName;
		selectedIndex = i;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the subtitle is hidden, no loading starts here, and onStop skips saving and
		// cancelling by the same test.
		if (!isSubtitleVisible()) return;
		// Cleared on each start so results from the new tasks are processed again after an earlier
		// onStop.
		isStopped = false;
		startLoadingProviders();
	}

	private void startLoadingProviders() {
		// Prevents a second composite while one is still running. loadingTask is cleared by
		// finishListener or onStop.
		if (loadingTask != null) return;
		loadingTask = new CompositeTask();
		Clock.threadChecker().checkThread();
		for (int i = 0; i < providers.size(); i++) {
			TextViewState providerItem = providers.get(i);
			String locationId = locationManager.getLocationId();
			String providerName = providerItem.title;
			if ("default".equals(providerName) || "".equals(providerName)) {
				providerName = null;
			}
			WeatherRequest request = new WeatherRequest(locationId, "current", providerName);
			request.clientItem = "tvCurrentProviders"; // TV - weather providers list
			// A record already cached as updated fills the row at once instead of waiting for its
			// task.
			WeatherRecord weather = AppSettings.getWeatherStore().getRecord2(request,false);
			if (weather != null && weather.isUpdated()) {
				updateProviderItem(i);
			}
			Task2 task = new ForecastLoadTask(request);
			task.onFinishSignal.add(providerListener);
			loadingTask.add(task, true, "parallel");
		}
		// The finish listener is added after every child task is in the composite, and before
		// start().
		loadingTask.onFinishSignal.add(finishListener);
		loadingTask.start();
	}

	@Override
	public void onStop() {
		if (!isSubtitleVisible()) {
			super.onStop();
			return;
		}
		// With no stored row matched, only an explicit pick counts as a change.
		boolean providerChanged = isSelectionChanged();
		// The choice is stored and applied before loading is cancelled. isStopped then makes late
		// provider callbacks return early.
		if (providerChanged) {
			String value = selectedProvider == null? "default": selectedProvider;
			AppSettings.setSelectedProvider("current", value);
			locationManager.applySettings();
		}
		if (loadingTask != null) {
			loadingTask.cancel();
			loadingTask = null;
		}
		isStopped = true;
		super.onStop();
	}

	/**
	 * Read by shouldOfferForecast. Cancelling the forecast dialog sets it back to true.
	 */
	private boolean promptEnabled = true;

	private void onForecastPromptCancelled(DialogInterface dialog) {
		promptEnabled = true;
	}

	/**
	 * For example, a selection of "rallelix-nowcasting" while forecasts use "default" returns
	 * true, and the offer dialog is shown.
	 */
	private boolean shouldOfferForecast() {
		if (!promptEnabled) return false;
		boolean isCurrentProviderForecasting = "rallelix".equals(selectedProvider) || "rallelix-nowcasting".equals(selectedProvider);
		// The offer is shown only for the two rallelix current providers and only if forecasts do
		// not already use rallelix.
		return isCurrentProviderForecasting && !"rallelix".equals(AppSettings.getProviderId("forecast"));
	}

	private void showProviderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// selectedIndex is non-negative here. With a saved provider it was set when that row
		// matched; without one, isSelectionChanged already required it to be non-negative.
		TextViewState vs = providers.get(selectedIndex);
		String subtitle = vs.subtitle;
		WeatherSettingsUtil u = locationManager;
		LocationInfo info = u.getCurrentLocationInfo();
		String message = LocaleManager.formatString("Do you want to use \"{0}\" for \"{1}\"?", subtitle, info.getName());
		builder.setMessage(message);
		builder.setPositiveButton(LocaleManager.getString("Yes"), (dialog, id) -> this.onUseCurrentConfirmed(dialog, id));
		builder.setNegativeButton(LocaleManager.getString("No"), (dialog, id) -> this.onUseCurrentDeclined(dialog, id));
		final AlertDialog alertDialog = builder.create();
		// The positive button takes focus when the dialog appears, so confirming on a remote
		// selects Yes.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.requestFocus();
			}
		});
		alertDialog.show();
	}

	private void showForecastDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LocaleManager.formatString("Receive Weather Forecast from \"{0}\" as well?", AppSettings.getProviderName("rallelix")));
		builder.setPositiveButton(LocaleManager.getString("Yes"), (dialog, id) -> onForecastConfirmed(dialog, id));
		builder.setNegativeButton(LocaleManager.getString("No"), (dialog, id) -> onForecastDeclined(dialog, id));
		// Cancelling the dialog saves nothing and only resets promptEnabled.
		builder.setOnCancelListener((dialog) -> onForecastPromptCancelled(dialog));
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.requestFocus();
			}
		});
		alertDialog.show();
	}

	private void onUseCurrentConfirmed(DialogInterface dialog, int id) {
		// Choosing yes also clears the location's own current override, and the forecast one if
		// rallelix forecasts were just enabled.
		saveSelection(true);
		close();
	}

	private void onUseCurrentDeclined(DialogInterface dialog, int id) {
		saveSelection(false);
		close();
	}

	private void onForecastConfirmed(DialogInterface dialog, int id) {
		isForecastEnabled = true;
		// Rallelix forecasts are enabled globally first. The dialog closes the page only if
		// confirmProviderChange saved without opening a second dialog.
		AppSettings.setSelectedProvider("forecast", "rallelix");
		if (confirmProviderChange()) {
			close();
		}
	}

	private void onForecastDeclined(DialogInterface dialog, int id) {
		if (confirmProviderChange()) {
			close();
		}
	}

	/**
	 * Leanback rows are replaced rather than edited here. Row i is rebuilt with the same id, title
	 * and radio set, and the whole list is set again from a copy.
	 */
	private void updateProviderItem(int i) {
		Clock.threadChecker().checkThread();
		TextViewState item = providers.get(i);
		// Row i in getActions() is assumed to match providers.get(i); both are built in the same order in
		// p0.
		GuidedAction action = getActions().get(i);
		// Without a weather record, the description stays empty and the icon falls back to the
		// plain weather icon.
		String detail = "";
		int iconId = IconResources.WEATHER_ICON;
		LabeledIcon icon = new LabeledIcon();
		int iconOffset = IconResources.INSTANCE.getIconOffset();
		WeatherCache weatherDatabase = AppSettings.getWeatherStore();
		String ownerId = locationManager.getLocationId();
		String providerName = item.title;
		if ("default".equals(providerName)) {
			providerName = null;
		}
		WeatherRequest request = new WeatherRequest(ownerId, "current", providerName);
		WeatherRecord weather = weatherDatabase.getRecord2(request,false);
		if (weather != null && weather.hasWeather) {
			WeatherState recent = ((CurrentWeather) weather).momentWeather;
			icon.text = WeatherFormatter.formatAirTemperature(recent, false, false);
			// The condition code from WeatherIconPicker is added to the resource offset from
			// IconResources to get the drawable id.
			iconId = iconOffset + weatherIcons.iconCodeForDisplay(recent, isNight);
			detail = WeatherFormatter.formatAirTemperature(recent, true, false);
		}

		List<GuidedAction> actions = new ArrayList<GuidedAction>(getActions());
		GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
		builder.id(i).title(action.getTitle()).checkSetId(1).description(detail);
		GuidedAction updatedAction = builder.build();
		if (iconId > 0) {
			// mutate() keeps the tint and alpha from changing other users of the same drawable
			// resource.
			Drawable drawable = ContextCompat.getDrawable(getActivity(), iconId).mutate();
			drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
			// An alpha of 204 out of 255 is about 80 percent opacity, applied over the white
			// SRC_ATOP tint.
			drawable.setAlpha(204);
			updatedAction.setIcon(drawable);
		}
		// A newly built action is unchecked, so the selection is restored from selectedIndex.
		if (i == selectedIndex) {
			updatedAction.setChecked(true);
		}
		actions.set(i, updatedAction);

		setActions(actions);
	}

	/**
	 * It is night when the sun's elevation at the location is below zero degrees.
	 */
	public boolean isNightAt(long time, LocationInfo info) {
		SolarPositionCalc calc = getSunCalculator();
		calc.setTime(time);
		return calc.getSunPosition(info.getEarthPosition()).elevation < 0.0;
	}

	/**
	 * Created on first use and reused, and isNightAt sets its time before each query.
	 */
	public SolarPositionCalc getSunCalculator() {
		if (sunCalculator == null) {
			sunCalculator = new SolarPositionCalc();
		}
		return sunCalculator;
	}
}
