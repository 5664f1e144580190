package app.debug

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A fragment hosted by MainActivity: the activity passes its back presses, new intents, post-resume
 * and window focus changes on to it.
 */
abstract class HostedFragment : Fragment() {
    private var disposed = false

    /** True once the fragment is destroyed: work posted before then must not touch it. */
    fun isDisposed(): Boolean {
        return disposed
    }

    protected fun setDisposed(value: Boolean) {
        disposed = value
    }

    override fun onDestroy() {
        disposed = true
        super.onDestroy()
    }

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
