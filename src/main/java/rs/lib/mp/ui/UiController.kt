package rs.lib.mp.ui

import androidx.lifecycle.ViewModel

/** A controller of a piece of user interface, kept as a view model; [dispose] releases it. */
abstract class UiController : ViewModel() {
    fun dispose() {
        onDispose()
    }

    protected open fun onDispose() {
    }

    override fun onCleared() {
        dispose()
    }
}
