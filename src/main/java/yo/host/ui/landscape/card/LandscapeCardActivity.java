/*
 * Hosts a LandscapeCardFragment full screen inside the fragment host layout, placed in the
 * fragment_container view; the base class receives the shared Host async access.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.activity.FragmentHostActivity;

import app.landscape.binding.LandscapeCardFragment;

import app.host.Host;

import app.res.LayoutIds;

import yo.app.R;

public final class LandscapeCardActivity extends FragmentHostActivity {
    public LandscapeCardActivity() {
        super(Host.asyncAccess, R.id.fragment_container);
    }

    @Override
    protected void onInitHost(Bundle savedInstanceState) {
        setContentView(LayoutIds.fragmentHostActivity);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle state) {
        LandscapeCardFragment f = new LandscapeCardFragment();
        // The launching intent's extras become the fragment's arguments unchanged, so the fragment
        // reads what the caller put in the intent.
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
