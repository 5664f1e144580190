/*
 * Function value that passes each activity request straight to
 * MainFragment.onOpenActivityFromLocationSearch.
 */
package app.debug

import kj.ActivityRequest
internal class WindowTransitionHandler (private val receiver: MainFragment) : (ActivityRequest) -> Unit {
    fun handleWindowTransition(state: ActivityRequest) = receiver.onOpenActivityFromLocationSearch(state)
    override fun invoke(state: ActivityRequest) = handleWindowTransition(state)
}
