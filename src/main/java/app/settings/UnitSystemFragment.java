/*
 * Lets the user pick one of the five predefined unit systems in UNIT_SYSTEMS, shown as one
 * checkable group whose row ids index that array. onCreateActions and onStart take the current
 * system id, and a click replaces it with the row's id. onStop selects selectedUnit whether or not
 * a click happened, so leaving without a choice selects the current system again.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import app.core.UnitSystemManager;
import app.locale.LocaleManager;

import yo.app.R;

import static app.device.info.DeviceUtils.equalsNullSafe;

@SuppressLint({"NewApi"})
public class UnitSystemFragment extends BaseSettingsFragment {
    // Array order fixes row ids; onGuidedActionClicked maps an id back through this array.
    private static final String[] UNIT_SYSTEMS = new String[] {
            "us", "metric", "uk", "finland", "russia"
    };

    // System id handed to selectSystem on stop; set to the current id on create and start,
    // replaced by clicks.
    private String selectedUnit;

    private void saveUnitSystem() {
        UnitSystemManager.selectSystem(selectedUnit);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int) action.getId();
        selectedUnit = UNIT_SYSTEMS[id];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String unitId = UnitSystemManager.currentSystem().getId();
        // A current system outside this list, such as "custom", gives -1 and checks row 0.
        // selectedUnit still keeps the real id, so stopping without a click reselects "custom",
        // not row 0's system.
        int i = Arrays.asList(UNIT_SYSTEMS).indexOf(unitId);
        if (i == -1) {
            i = 0;
        }
        List<GuidedAction> actions = getActions();
        GuidedAction action = actions.get(i);
        action.setChecked(true);
        selectedUnit = unitId;
    }

    @Override
    public void onStop() {
        super.onStop();
        saveUnitSystem();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        selectedUnit = UnitSystemManager.currentSystem().getId();
        for (int i = 0; i < UNIT_SYSTEMS.length; i++) {
            String s = UNIT_SYSTEMS[i];
            // Titles come from each predefined system's display name, localized through
            // LocaleManager.
            String displayName = UnitSystemManager.findSystem(s).getDisplayName();
            String title = LocaleManager.getString(displayName);
            GuidedAction.Builder b = new GuidedAction.Builder(getActivity())
                    .id(i).title(title).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID);
            GuidedAction action = b.build();
            if (equalsNullSafe(s, selectedUnit)) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // title is the "Unit system:" label without its trailing colon
        String s = LocaleManager.getString("Unit system:");
        // Example: for "Unit system:" the colon is at index 11, so the text becomes "Unit system"
        // before trimming.
        int i = s.lastIndexOf(":");
        if (i != -1) {
            s = s.substring(0, i);
        }
        s = s.trim();
        // The stripped text is passed to LocaleManager again as a key of its own.
        return new GuidanceStylist.Guidance(LocaleManager.getString(s), null, null,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isBackKeyEnabled() {
        return false;
    }
}
