/*
 * Dialog-styled twin of the full-screen card host: it shows the same LandscapeCardFragment with
 * the intent's extras as arguments, but puts it in the dialog fragment container and gives the
 * base class a fresh YoModel async access.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.activity.FragmentHostActivity;

import app.landscape.binding.LandscapeCardFragment;

import app.res.LayoutIds;

import res.IdRes;

import yo.lib.mp.model.YoModel;

public final class LandscapeCardDialogActivity extends FragmentHostActivity {
    public LandscapeCardDialogActivity() {
        // A new async access is built for each activity instance rather than shared.
        super(YoModel.buildAsyncAccess(), IdRes.dialogFragmentContainer);
    }

    @Override
    protected void onInitHost(Bundle savedInstanceState) {
        setContentView(LayoutIds.fragmentHostActivity);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle state) {
        LandscapeCardFragment f = new LandscapeCardFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
