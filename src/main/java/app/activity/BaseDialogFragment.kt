/*
 * Base for dialog fragments that build their real dialog only when the hosting
 * FragmentHostActivity is ready; onCreateDialog and onStart both use the same host check.
 */
package app.activity

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.analytics.Logger

abstract class BaseDialogFragment : DialogFragment() {
    private val logTag: String = this.javaClass.simpleName

    /**
     * No activity gives false; a host that is not a FragmentHostActivity counts as ready.
     */
    private fun isHostReady(): Boolean = activity?.let {
        if (it is FragmentHostActivity) it.isReady() else true
    } ?: false

    protected abstract fun buildDialog(savedInstanceState: Bundle?): Dialog

    /** Creates dialog only when the host (FragmentHostActivity) is ready. */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ready = isHostReady()
        Logger.logWithTag(logTag, "onCreateDialog: ready=$ready")
        // When not ready, the plain DialogFragment dialog is returned, and onStart then dismisses
        // it.
        return if (!ready) super.onCreateDialog(savedInstanceState) else buildDialog(savedInstanceState)
    }

    /** Dismisses dialog when the host is not ready. */
    override fun onStart() {
        super.onStart()
        if (!isHostReady()) {
            dismiss()
        }
    }
}
