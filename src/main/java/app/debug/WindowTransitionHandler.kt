package app.debug

import kj.ActivityRequest as WindowTransitionState

/**
 * Adapts onOpenActivityFromLocationSearch to a function type used as a listener.
 */
internal class WindowTransitionHandler (private val receiver: MainFragment) : (WindowTransitionState) -> Unit {
    fun handleWindowTransition(state: WindowTransitionState) = receiver.onOpenActivityFromLocationSearch(state)
    override fun invoke(state: WindowTransitionState) = handleWindowTransition(state)
}
