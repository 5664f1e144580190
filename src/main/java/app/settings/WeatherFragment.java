/*
 * Weather settings menu with two rows: id 1 opens CurrentWeatherFragment and id 2 opens
 * ForecastFragment. Each row is described by the provider AppSettings has configured for "current"
 * or "forecast". When subtitles are visible, onStart fills the descriptions and subscribes to
 * AppSettings.changedEvents so later changes refresh them, and onStop removes that same listener.
 */
package app.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import debug.DebugFlags;
import app.locale.LocaleManager;

import app.weather2.AppSettings;

import rs.core.event.ObjectEventListener;
import yo.app.R;

import static app.device.info.DeviceUtils.equalsNullSafe;

public class WeatherFragment extends BaseSettingsFragment {
    /**
     * Held in a field so removeListener in onStop receives the very object onStart added.
     */
    private final ObjectEventListener updateListener = (object)-> onWeatherUpdated(object);

    /**
     * Walks all rows, skipping any whose id is not 1 or 2, and sets each description from that
     * row's provider id.
     */
    private void refreshSourceLabels() {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            GuidedAction action = actions.get(i);
            String where;
            if (action.getId() == 1L) {
                where = AppSettings.getProviderId("current");
            }
            else if (action.getId() == 2L) {
                where = AppSettings.getProviderId("forecast");
            }
            else {
                continue;
            }
            String description = describeSource(where);
            action.setDescription(description);
        }
    }

    /**
     * A null provider id gives the localized "Default" text; otherwise the provider's name from
     * AppSettings.
     */
    public static String describeSource(String where) {
        if (equalsNullSafe(where, null)) {
            return LocaleManager.getString("Default");
        }
        else {
            return AppSettings.getProviderName(where);
        }
    }

    /**
     * The event object is ignored; any change refreshes both rows.
     */
    private void onWeatherUpdated(Object object) {
        refreshSourceLabels();
    }

    private void openCurrentSettings() {
        DebugFlags flags = DebugFlags.instance;

        BaseSettingsFragment fragment = new CurrentWeatherFragment();
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    private void openForecastSettings() {
        BaseSettingsFragment fragment = new ForecastFragment();
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Rows 1 and 2 push their screens without calling super; any other id goes to the base
        // handler.
        int id = (int) action.getId();
        switch (id) {
            case 1:
                openCurrentSettings();
                break;
            case 2:
                openForecastSettings();
                break;
            default:
                super.onGuidedActionClicked(action);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With subtitles hidden no listener is added, and onStop tests the same condition so it
        // removes only what was added.
        if (!isSubtitleVisible()) return;

        refreshSourceLabels();
        AppSettings.changedEvents.addListener(updateListener);
    }

    @Override
    public void onStop() {
        if (!isSubtitleVisible()) {
            super.onStop();
            return;
        }
        AppSettings.changedEvents.removeListener(updateListener);
        super.onStop();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Descriptions start empty; refreshSourceLabels fills them in onStart when subtitles are
        // visible.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1L)
                .title(LocaleManager.getString("Current weather"))
                .description("")
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(2L)
                .title(LocaleManager.getString("Weather forecast"))
                .description("")
                .build());
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = LocaleManager.getString("Weather");
        return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isBackKeyEnabled() {
        return false;
    }
}
