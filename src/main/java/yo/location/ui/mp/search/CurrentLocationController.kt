package yo.location.ui.mp.search

import app.locale.LocaleManager
import rs.core.event.FunctionSignal

class CurrentLocationController(
    private val host: LocationSearchViewModel
) {
    val changeEvent = FunctionSignal()

    val currentLocationLabel: String
    init {
        currentLocationLabel = LocaleManager.getString("Use current location")
        // Every state or geo change fires changeEvent with this controller; the new value is not
        // passed on.
        host.state.onEvent { onStateChanged(it) }
        host.geoLocationSearch.onEvent { onGeoStateChanged(it as Boolean) }
    }

    private fun onStateChanged(state: LocationSearchViewModel.SearchState) {
        changeEvent(this)
    }

    private fun onGeoStateChanged(enabled: Boolean) {
        changeEvent(this)
    }

    /**
     * Geo search counts as active in the initial home-with-geolocation state, or when the
     * geoLocationSearch flag is true.
     */
    fun isGeoSearchActive() = host.state.value == LocationSearchViewModel.SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION || host.geoLocationSearch.value as Boolean

}
