/*
 * Top-level units menu. Row id 1 opens UnitSystemFragment, ids 2 to 7 each open
 * AspectSettingsFragment for one aspect, and each row's description shows the current choice. When
 * subtitles are visible, onStart rebuilds the descriptions, so returning from a child screen shows
 * what it saved. onStop asks the "custom" system to validate and applies the model options. The
 * unit-system row sits at position 0 and the aspect rows follow in AspectLabels.ASPECT_IDS order,
 * and updateSubtitles relies on those positions.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.core.AspectLabels;
import app.core.UnitSymbols;
import app.core.UnitSystem;
import app.core.UnitSystemManager;
import debug.DebugFlags;
import app.locale.LocaleManager;

import yo.app.R;
import yo.lib.mp.model.YoModel;

import static app.device.info.DeviceUtils.equalsNullSafe;

@SuppressLint({"NewApi"})
public class UnitsFragment extends BaseSettingsFragment {
    // action ids of the aspect rows, in the order of AspectLabels.ASPECT_IDS
    private static final int[] actionIds = new int[] {
            2, 3, 4, 5, 6, 7
    };
    // The row at position 0, whose description holds the unit summary; kept so onStart can refresh
    // it.
    private GuidedAction unitsAction;
    private boolean navigating = false;

    // The id becomes the aspectId argument, and AspectSettingsFragment branches on it, so
    // "pressureLevel" takes its pressure-level path.
    private void openUnitSetting(String id) {
        DebugFlags flags = DebugFlags.instance;

        navigating = true;
        Bundle args = new Bundle();
        args.putString(AspectSettingsFragment.ASPECT_ID_ARG, id);
        AspectSettingsFragment settingsFragment = new AspectSettingsFragment();
        settingsFragment.setArguments(args);
        GuidedStepSupportFragment.add(getParentFragmentManager(), settingsFragment);
    }

    // Runs on every stop: validation is requested on the custom system, then the model options are
    // applied.
    private void commitUnits() {
        UnitSystemManager.findSystem("custom").requestValidation();
        YoModel.INSTANCE.getOptions().apply();
    }

    private void updateSubtitles(UnitSystem unitSystem) {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < AspectLabels.ASPECT_IDS.length; i++) {
            String id = AspectLabels.ASPECT_IDS[i];
            // i + 1 skips the unit-system row at index 0, so the list must keep the order built in
            // onCreateActions.
            GuidedAction action = actions.get(i + 1);
            String description;
            if (equalsNullSafe(id, "pressureLevel")) {
                String s;
                if (equalsNullSafe(unitSystem.getPressureLevel(), "sea")) {
                    s = LocaleManager.getString("Sea level");
                }
                else {
                    s = LocaleManager.getString("Location level");
                }
                description = s;
            }
            else {
                // Other aspects show the localized short label of the unit key held by the system.
                description  = LocaleManager.getString(UnitSymbols.getShortLabel(unitSystem.getUnit(id)));
            }
            action.setDescription(description);
        }
    }

    private String getCurrentUnitSystem() {
        return UnitSystemManager.unitSummary();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Each case names the aspect its id opens, so the row given an id from actionIds opens
        // that aspect. Both orders must agree with ASPECT_IDS for a row's title to match the
        // screen it opens.
        switch ((int) action.getId()) {
            case 1:
                BaseSettingsFragment fragment = new UnitSystemFragment();
                GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
                break;
            case 2:
                openUnitSetting("temperature");
                break;
            case 3:
                openUnitSetting("wind_speed");
                break;
            case 4:
                openUnitSetting("pressure");
                break;
            case 5:
                openUnitSetting("pressureLevel");
                break;
            case 6:
                openUnitSetting("distance");
                break;
            case 7:
                openUnitSetting("rain_rate");
                break;
        }
        // Called for every id, after any child screen has been pushed.
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With subtitles hidden, descriptions keep the values set in onCreateActions.
        if (!isSubtitleVisible()) return;

        String unitSystemTitle = getCurrentUnitSystem();
        unitsAction.setDescription(unitSystemTitle);

        UnitSystem unitSystem = UnitSystemManager.currentSystem();
        updateSubtitles(unitSystem);
    }

    @Override
    public void onStop() {
        // Units are committed whether or not subtitles are visible; only the refresh in onStart
        // depends on that condition.
        if (!isSubtitleVisible()) {
            commitUnits();
            super.onStop();
            return;
        }
        commitUnits();
        super.onStop();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // title is the "Unit system:" label without its trailing colon
        String unitTitle = LocaleManager.getString("Unit system:");
        int i = unitTitle.lastIndexOf(":");
        if (i != -1) {
            unitTitle = unitTitle.substring(0, i);
        }
        unitTitle = unitTitle.trim();

        // Summary text for the unit-system row comes from UnitSystemManager.unitSummary.
        String descriptionSubtitle = getCurrentUnitSystem();
        unitsAction = new GuidedAction.Builder(getActivity())
                .id(1L).title(LocaleManager.getString(unitTitle)).description(descriptionSubtitle).build();
        actions.add(unitsAction);

        UnitSystem unitSystem = UnitSystemManager.currentSystem();

        // actionIds is read in step with ASPECT_IDS, so ASPECT_IDS may hold at most six entries or
        // actionIds[i1] throws ArrayIndexOutOfBoundsException.
        for (int i1 = 0; i1 < AspectLabels.ASPECT_IDS.length; i1++) {
            int actionId = actionIds[i1];
            String labelKey = AspectLabels.ASPECT_LABELS[i1];
            String id = AspectLabels.ASPECT_IDS[i1];
            String description;
            // Same description rule as in updateSubtitles: pressure level as a localized sea or
            // location text, other aspects as a unit short label.
            if (equalsNullSafe(id, "pressureLevel")) {
                String s;
                if (equalsNullSafe(unitSystem.getPressureLevel(), "sea")) {
                    s = LocaleManager.getString("Sea level");
                }
                else {
                    s = LocaleManager.getString("Location level");
                }
                description = s;
            }
            else {
                description  = LocaleManager.getString(UnitSymbols.getShortLabel(unitSystem.getUnit(id)));
            }

            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(actionId)
                    .title(LocaleManager.getString(labelKey))
                    .description(description)
                    .build();
            actions.add(action);
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The guidance title is the localized "Units" text, with the app name as breadcrumb.
        String title = LocaleManager.getString("Units");
        return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isBackKeyEnabled() {
        return false;
    }
}
