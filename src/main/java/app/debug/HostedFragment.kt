package app.debug

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A fragment hosted by MainActivity: the activity passes its back presses, new intents, post-resume
 * and window focus changes on to it.
 */
abstract class HostedFragment : Fragment() {
    /** Returns true when the fragment consumed the back press. */
    open fun onBackPressed(): Boolean {
        return false
    }

    open fun onNewIntent(intent: Intent) {
    }

    open fun onPostResume() {
    }

    open fun onWindowFocusChanged(hasFocus: Boolean) {
    }
}
