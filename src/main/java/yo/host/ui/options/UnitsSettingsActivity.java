/*
 * Shows the units preference screen in a host activity, passing Host.geoLocationProvider and
 * android.R.id.content to its base; onInitHost does nothing, and createFragment supplies a
 * UnitsSettingsFragment that builds its preferences from R.xml.units_settings backed by a
 * UnitsSettings model.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.activity.FragmentHostActivity;

import app.settings3.SettingsScreen;
import app.settings3.UnitsSettings;

import app.host.Host;

import settings.SettingsPreferenceFragment;

import yo.app.R;

public final class UnitsSettingsActivity extends FragmentHostActivity {

    public UnitsSettingsActivity() {
        super(Host.geoLocationProvider, android.R.id.content);
    }

    @Override
    protected void onInitHost(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static final class UnitsSettingsFragment extends SettingsPreferenceFragment {

        public UnitsSettingsFragment() {
            super(R.xml.units_settings);
        }

        @Override
        public SettingsScreen createModel() {
            // ViewModelProvider(this) scopes the model to this fragment, so calls during one
            // fragment lifetime, across configuration changes too, return the same UnitsSettings
            // instance.
            UnitsSettings settings = new ViewModelProvider(this).get(UnitsSettings.class);
            return settings;
        }
    }
}
