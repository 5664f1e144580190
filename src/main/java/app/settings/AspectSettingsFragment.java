/*
 * Presents a unit-choice screen for one measurement aspect, named by the "aspectId" argument. The
 * rows form a single checkable group: the two pressure-level choices, or the unit keys
 * ConversionTable lists for that aspect. onCreateActions reads the aspect and its current value
 * and builds the rows, using each row's index into options as its id. A click records the chosen
 * option and raises the changed flag, and onStart clears the flag and re-checks the current
 * value's row. onStop writes the choice into the "custom" unit system and selects it, but only
 * after a click.
 */
package app.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.core.AspectLabels;
import app.core.ConversionTable;
import app.core.UnitSymbols;
import app.core.UnitSystem;
import app.core.UnitSystemManager;
import app.locale.LocaleManager;

import yo.app.R;

import static app.device.info.DeviceUtils.equalsNullSafe;

/**
 * Setting view where user can choose units for one aspect - temperature,
 * wind speed etc
 */
public class AspectSettingsFragment extends BaseSettingsFragment {
    /**
     * Key of the argument Bundle entry that UnitsFragment fills with an aspect id such as
     * "temperature" or "pressureLevel".
     */
    public static String ASPECT_ID_ARG = "aspectId";

    private static final String[] UNIT_SYSTEMS = new String[] {
            "us", "metric", "uk", "finland", "russia"
    };
    /**
     * Option keys in row order; a row's action id is its index here, so a click maps back through
     * options[id].
     */
    private String[] options;
    private String aspect;
    /**
     * Option key shown as chosen; it starts as the current system's value and each click replaces
     * it.
     */
    private String currentValue;
    /**
     * Set by a click and cleared in onStart, so merely opening and leaving the screen does not
     * switch to the custom system.
     */
    private boolean changed = false;

    /**
     * Pressure level has its own setter on the unit system, while every other aspect is stored
     * through setUnit under its aspect id. Validation is requested before "custom" becomes the
     * selected system.
     */
    private void saveAspect() {
        if (!changed) {
            return;
        }
        UnitSystem system = UnitSystemManager.findSystem("custom");
        if (equalsNullSafe(aspect, "pressureLevel")) {
            system.changePressureLevel(currentValue);
        }
        else {
            system.setUnit(aspect, currentValue);
        }
        system.requestValidation();
        UnitSystemManager.selectSystem("custom");

    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids were assigned as indices into options in onCreateActions, so this lookup stays in
        // range.
        int id = (int) action.getId();
        currentValue = options[id];
        changed = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing here means only clicks made after this start count toward saving in onStop.
        changed = false;
        UnitSystem system = UnitSystemManager.currentSystem();
        if (equalsNullSafe(aspect, "pressureLevel")) {
            currentValue = system.getPressureLevel();
        }
        else {
            currentValue = system.getUnit(aspect);
        }

        // If the current value is not among the options, indexOf gives -1 and the first row is
        // checked instead.
        int index = Arrays.asList(options).indexOf(currentValue);
        if (index == -1) {
            index = 0;
        }
        List<GuidedAction> actions = getActions();
        GuidedAction action = actions.get(index);
        action.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        saveAspect();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Requires the arguments Bundle set by the caller, as openUnitSetting in UnitsFragment
        // does.
        aspect = getArguments().getString(ASPECT_ID_ARG);
        UnitSystem unitSystem = UnitSystemManager.currentSystem();
        if (equalsNullSafe(aspect, "pressureLevel")) {
            currentValue = unitSystem.getPressureLevel();
            options = new String[] {"sea", "location"};
        }
        else {
            currentValue = unitSystem.getUnit(aspect);
            Map<String, ?> conversions = ConversionTable.findConversions(aspect);
            options = new String[conversions.size()];
            // Row order, and so each row's id, follows the key iteration order of the returned
            // map.
            conversions.keySet().toArray(options);
        }


        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            String title;

            if (equalsNullSafe(aspect, "pressureLevel")) {
                String messageKey;
                if ("sea".equals(option)) {
                    messageKey = "Sea level";
                } else {
                    messageKey = "Location level";
                }
                title = LocaleManager.getString(messageKey);
            } else {
                // Unit rows are titled with the unit's postfix symbol instead of a localized name.
                title = UnitSymbols.getPostfix(option);
            }
            GuidedAction.Builder b = new GuidedAction.Builder(getActivity())
                    .id(i).title(title).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID);
            GuidedAction action = b.build();
            if (equalsNullSafe(option, currentValue)) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The guidance title is the localized label of the aspect, with the app name as
        // breadcrumb.
        String labelKey =  AspectLabels.getLabel(aspect);
        return new GuidanceStylist.Guidance(LocaleManager.getString(labelKey), null, this.getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isBackKeyEnabled() {
        return false;
    }
}
