/*
 * Backs the "use current location" button with a fixed label and a visibility flag. It re-fires
 * one change signal whenever the host's search state or geolocation flag changes. onChange and
 * locationChangeFlow both return that same signal.
 */
package yo.location.ui.mp.search

import app.locale.LocaleManager
import rs.core.event.FunctionSignal

class CurrentLocationController(
    private val host: LocationSearchViewModel
) {
    val changeEvent = FunctionSignal()

    val onChange: FunctionSignal
        get() = changeEvent

    val locationChangeFlow: FunctionSignal
        get() = changeEvent

    val currentLocationLabel: String

    /** The geolocation button's text. */
    val text: String
        get() = currentLocationLabel

    /** The button shows while the geolocation search is on offer. */
    val isVisible: Boolean
        get() = isGeoSearchActive()

    init {
        // The label is read once here and stays fixed afterwards.
        currentLocationLabel = LocaleManager.getString("Use current location")
        host.state.connectFunction<LocationSearchViewModel.State> { onStateChanged(it) }
        host.geoLocationSearch.connectFunction<Boolean> { onGeoStateChanged(it) }
    }

    private fun onStateChanged(state: LocationSearchViewModel.State) {
        // Listeners get only this controller and re-read text and isVisible themselves.
        changeEvent(this)
    }

    private fun onGeoStateChanged(enabled: Boolean) {
        changeEvent(this)
    }

    /**
     * True when the state is the initial home search with geolocation, or when the geolocation
     * flag alone is set.
     */
    fun isGeoSearchActive() = host.state.value == LocationSearchViewModel.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION || host.geoLocationSearch.value

}
