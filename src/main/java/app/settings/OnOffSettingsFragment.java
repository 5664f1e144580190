/*
 * Builds a two-row page that switches one option. Subclasses supply the title key, a getter and a
 * setter. onCreateActions reads isOn once to check one of the rows, and a click on a row stores
 * the value its id stands for.
 */
package app.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.LocaleManager;

import yo.app.R;

/**
 * A page with two checked rows, "On" (id 1) and "Off" (id 0), for one switch of the options.
 */
public abstract class OnOffSettingsFragment extends BaseSettingsFragment {

    /** The locale key of the page title. */
    protected abstract String getTitleKey();

    protected abstract boolean isOn();

    protected abstract void setOn(boolean value);

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        boolean on = isOn();
        // Both rows share DEFAULT_CHECK_SET_ID, so they act as one radio group and checking one
        // unchecks the other.
        GuidedAction onAction = new GuidedAction.Builder(getActivity())
                .id(1).title(LocaleManager.getString("On")).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).build();
        onAction.setChecked(on);
        actions.add(onAction);
        GuidedAction offAction = new GuidedAction.Builder(getActivity())
                .id(0).title(LocaleManager.getString("Off")).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).build();
        offAction.setChecked(!on);
        actions.add(offAction);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Any id other than 1, which here can only be the Off row's 0, stores false.
        setOn(action.getId() == 1L);
        // The option is written before the base class handles the click.
        super.onGuidedActionClicked(action);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The guidance shows the localized title, no description, the app name as breadcrumb, and
        // the settings icon.
        return new GuidanceStylist.Guidance(LocaleManager.getString(getTitleKey()), null, getString(R.string.app_name),
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_settings_white_48dp));
    }
}
