/*
 * TV-mode activity: it calls AppBootstrap.setTv(true), sets the tv_activity layout and supplies a
 * TvFragment for the root container id it hands to the base class. Back presses and new intents
 * are routed to that fragment. A back press goes first to a TvFragment, then to a MainFragment,
 * and reaches the default handling only if neither consumes it. The paused flag mirrors the resume
 * state.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.activity.AppFragmentActivity;

import app.debug.MainFragment;

import app.host.Host;

import app.system.AppBootstrap;
import app.analytics.Logger;

import yo.app.R;

/**
 * TV entry activity hosting TvFragment in the tv_root_fragment container.
 */
public class TvActivity extends AppFragmentActivity {

    /**
     * True until onResume runs, and true again after each onPause.
     */
    Boolean paused = true;

    public TvActivity() {
        super(Host.TV_MODE, R.id.tv_root_fragment);
        Logger.d("TvActivity()");
        // Called in the constructor, so it happens before any lifecycle callback of this activity.
        AppBootstrap.setTv(true);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof TvFragment) {
            TvFragment host = (TvFragment)fragment;
            if (host != null) {
                if (host.handleBackPressed()) return;
            }
        }
        if (fragment instanceof MainFragment) {
            if (((MainFragment)fragment).onBackPressed()) return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents arriving while another fragment type is in the container get only the base
        // handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof TvFragment) {
            TvFragment host = (TvFragment)fragment;
            // instanceof already excludes null, so the routing only reaches a TvFragment.
            if (host == null) return;
            host.handleNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void initHost(Bundle savedInstanceState) {
        setContentView(R.layout.tv_activity);
        Logger.debug("TvActivity", "doCreate: %s", getIntent());
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new TvFragment();
    }
}
