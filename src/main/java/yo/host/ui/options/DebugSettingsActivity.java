/*
 * Shows the debug preference screen in a host activity, passing Host.geoLocationProvider and
 * android.R.id.content to its base; onInitHost does nothing, and createFragment supplies a
 * DebugSettingsFragment that builds its preferences from R.xml.debug_settings backed by a
 * MainSettings model.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.activity.FragmentHostActivity;

import app.settings3.MainSettings;
import app.settings3.SettingsScreen;

import app.host.Host;

import settings.SettingsPreferenceFragment;

import yo.app.R;

public final class DebugSettingsActivity extends FragmentHostActivity {

    public DebugSettingsActivity() {
        super(Host.geoLocationProvider, android.R.id.content);
    }

    @Override
    protected void onInitHost(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static final class DebugSettingsFragment extends SettingsPreferenceFragment {

        public DebugSettingsFragment() {
            super(R.xml.debug_settings);
        }

        @Override
        public SettingsScreen createModel() {
            // ViewModelProvider(this) scopes the model to this fragment, so calls during one
            // fragment lifetime, across configuration changes too, return the same MainSettings
            // instance.
            MainSettings settings = new ViewModelProvider(this).get(MainSettings.class);
            return settings;
        }
    }
}
