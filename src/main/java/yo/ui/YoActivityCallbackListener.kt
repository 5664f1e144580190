package yo.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import rs.core.event.FunctionSignal

/**
 * Watches an activity's lifecycle and emits onStartSignal for each start once the activity's host
 * is ready; a start that came before readiness is emitted when readiness is set.
 */
class YoActivityCallbackListener(private val lifecycle: Lifecycle) : LifecycleEventObserver {
    @JvmField
    val onStartSignal = FunctionSignal()
    private var ready = false

    fun setReady(value: Boolean) {
        if (ready == value) {
            return
        }
        ready = value
        if (ready && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            onStartSignal.emit(null)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START && ready) {
            onStartSignal.emit(null)
        }
    }
}
