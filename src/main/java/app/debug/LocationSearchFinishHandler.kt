/*
 * Wraps MainFragment.onLocationSearchFinish as a function value, so invoking it with a search
 * result forwards straight to the fragment.
 */
package app.debug

import yo.location.ui.mp.search.LocationSearchResult

internal class LocationSearchFinishHandler (private val receiver: MainFragment) : (LocationSearchResult) -> Unit {
    fun handleSearchResult(result: LocationSearchResult) = receiver.onLocationSearchFinish(result)

    override fun invoke(result: LocationSearchResult) = handleSearchResult(result)
}
