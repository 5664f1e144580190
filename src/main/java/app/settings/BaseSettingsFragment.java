package app.settings;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * A page of the TV settings: a leanback guided step whose back key the page may hold back
 * ({@link #isBackKeyEnabled()}), and that closes itself with {@link #close()}.
 */
public abstract class BaseSettingsFragment extends GuidedStepSupportFragment {

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // True means the page handles the key itself (e.g. a dialog asks first).
            if (isBackKeyEnabled()) return;
            close();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Called on the back key; true keeps the page open, false lets the back key close it.
     */
    public boolean isBackKeyEnabled() {
        return false;
    }

    /**
     * True while the page is shown: attached and its view made (from onStart to onStop).
     */
    public boolean isSubtitleVisible() {
        // isAdded() is already false in onStop when the page is being popped, so removing counts too
        return (isAdded() || isRemoving()) && getView() != null;
    }

    /**
     * Closes this page: goes back to the page under it, or finishes the activity when it is the
     * first one.
     */
    public void close() {
        FragmentManager fm = getParentFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        else {
            requireActivity().finish();
        }
    }
}
